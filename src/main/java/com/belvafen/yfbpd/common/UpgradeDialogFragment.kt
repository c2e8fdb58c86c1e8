/*
 * Shows an upgrade prompt as a dialog fragment sized to the screen width minus margins.
 * newInstance packs the title, message, button text, cancel flag and action into arguments, and
 * onViewCreated reads them back into the view binding. Confirm calls the listener, or opens the
 * action in a browser when there is none, and then dismisses. The binding exists only between
 * onCreateView and onDestroyView.
 */
package com.belvafen.yfbpd.common

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.databinding.DialogUpgradeBinding
import com.belvafen.yfbpd.util.Utils

class UpgradeDialogFragment : DialogFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; every binding!! access depends on
     * running inside that window.
     */
    private var binding: DialogUpgradeBinding? = null
    private var listener: DialogClickListener? = null

    interface DialogClickListener {
        fun onConfirm()
    }

    companion object {
        fun newInstance(
            title: String?,
            message: String,
            confirmText: String?,
            isCancelable: Boolean,
            listener: DialogClickListener?,
            action: String?
        ): UpgradeDialogFragment {
            return UpgradeDialogFragment().apply {
                // The listener is held in a field rather than the arguments Bundle, so a recreated
                // dialog has none; the action in the arguments stands in for it then.
                this.listener = listener
                arguments = Bundle().apply {
                    putString("action", action)
                    putString("title", title)
                    putString("message", message)
                    putString("confirm_text", confirmText)
                    putBoolean("is_cancelable", isCancelable)
                }
            }
        }
    }

    /**
     * Back presses and outside touches never close the dialog, so only the buttons dismiss it;
     * onViewCreated sets the same flags again.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DialogUpgradeBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.run {
            val horizontalMargin =
                resources.getDimensionPixelSize(R.dimen.dialog_margin)
            // The width is the screen width minus one margin on each side, so a 1080 px screen
            // with a 48 px margin gives 984 px. The transparent window background lets the
            // container's own drawable show its shape.
            setLayout(resources.displayMetrics.widthPixels - horizontalMargin * 2, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)

        val title = arguments?.getString("title")
        val message = arguments?.getString("message")
        val confirmText = arguments?.getString("confirm_text")
        // isCancelable only decides whether the cancel button is shown; the dialog itself stays
        // non-cancelable.
        val isCancelable = arguments?.getBoolean("is_cancelable") ?: false

        binding!!.container.background = ResourcesCompat.getDrawable(
            resources,
            R.drawable.dialog_upgrade_bg,
            null
        )

        binding!!.title.text = title
        // The title text is still set, but INVISIBLE keeps its layout space while hiding it.
        binding!!.title.visibility = View.INVISIBLE // 隐藏 title
        binding!!.message.text = message
        binding!!.confirmButton.text = confirmText

        if (isCancelable) {
            binding!!.cancelButton.visibility = View.VISIBLE
        } else {
            binding!!.cancelButton.visibility = View.GONE
        }

        // Cancel only dismisses; the listener is not told.
        binding!!.cancelButton.setOnClickListener {
            dismiss()
        }

        binding!!.confirmButton.setOnClickListener {
            // Notify before dismissing. Without a listener (after a recreation) the action, if any,
            // opens in the browser.
            listener?.onConfirm() ?: arguments?.getString("action")?.let { Utils.openInBrowser(requireContext(), it) }
            dismiss()
        }
    }
}
