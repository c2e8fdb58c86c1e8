/*
 * Shows a confirm dialog that back presses and outside touches cannot close. newInstance puts the
 * title, message and button texts in the argument bundle and sets the listener on the fragment.
 * onCreateView inflates the binding, onViewCreated fills the views from the arguments and wires
 * the buttons to DialogButtonClickListener with separate indexes, and onStart sizes the window.
 * The binding exists only between onCreateView and onDestroyView.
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
import com.belvafen.yfbpd.databinding.DialogCommonBinding
import unnamed.DialogButtonClickListener

class CommonDialogFragment : DialogFragment() {

    interface DialogClickListener {
        fun onConfirm()
        fun onCancel()
    }

    /**
     * The !! reads in onViewCreated rely on onCreateView having set this.
     */
    private var binding: DialogCommonBinding? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Made non-cancelable here and again in onViewCreated.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    companion object {
        const val TAG = "CommonDialogFragment"

        fun newInstance(
            title: String?,
            message: String,
            cancelText: String?,
            confirmText: String?,
            listener: DialogClickListener?
        ): CommonDialogFragment {
            val fragment = CommonDialogFragment()
            // Unlike the texts, the listener is not stored in the argument bundle.
            fragment.listener = listener
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            args.putString("cancel_text", cancelText)
            args.putString("confirm_text", confirmText)
            fragment.arguments = args
            return fragment
        }
    }

    var listener: DialogClickListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogCommonBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Width is the screen width minus dialog_margin on each side: a 1080-pixel screen with
            // a 16-pixel margin gives 1048; height follows the content.
            val margin = resources.getDimensionPixelSize(R.dimen.dialog_margin)
            val width = resources.displayMetrics.widthPixels
            val dialogWidth = width - margin * 2
            setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The transparent window leaves dialog_bg on rootLayout as the only visible
            // background.
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)

        val title = arguments?.getString("title")
        val message = arguments?.getString("message")
        val cancelText = arguments?.getString("cancel_text")
        val confirmText = arguments?.getString("confirm_text")

        binding!!.rootLayout.background =
            ResourcesCompat.getDrawable(resources, R.drawable.dialog_bg, null)

        binding!!.tvTitle.text = title
        binding!!.tvMessage.text = message
        binding!!.tvConfirm.text = confirmText

        // Null or empty cancel text hides the cancel view and gives it no click listener; any
        // other text shows it, wired with index 0.
        if (cancelText?.isEmpty() != false) {
            binding!!.tvCancel.visibility = View.GONE
        } else {
            binding!!.tvCancel.text = cancelText
            binding!!.tvCancel.setOnClickListener(DialogButtonClickListener(this, 0))
        }

        // The divider view gets its own click listener with index 1, and confirm uses index 2.
        binding!!.vDivider.setOnClickListener(DialogButtonClickListener(this, 1))
        binding!!.tvConfirm.setOnClickListener(DialogButtonClickListener(this, 2))
    }

}
