/*
 * Shows a non-cancelable dialog with one confirm button, wired to ClickRouter with index 1, and no
 * listener field or cancel button. onViewCreated reads the background drawable, title, message and
 * button text from the argument bundle, and onStart sizes the window to the screen width minus
 * dialog_margin on each side.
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
import com.belvafen.yfbpd.databinding.DialogCustomBinding
import unnamed.ClickRouter

class CustomDialogFragment : DialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, which the !! reads depend on.
     */
    private var binding: DialogCustomBinding? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)

        // Missing arguments and a missing background key both fall back to R.drawable.dialog_bg.
        val backgroundRes = arguments?.getInt("background", R.drawable.dialog_bg) ?: R.drawable.dialog_bg
        val title = arguments?.getString("title")
        val message = arguments?.getString("message")
        val confirmText = arguments?.getString("confirm_text")

        binding!!.rootLayout.background = ResourcesCompat.getDrawable(resources, backgroundRes, null)
        binding!!.tvTitle.text = title
        // The title text is set but hidden with INVISIBLE, so it still takes up its layout space.
        binding!!.tvTitle.visibility = View.INVISIBLE
        binding!!.tvMessage.text = message
        binding!!.tvConfirm.text = confirmText

        binding!!.tvConfirm.setOnClickListener(ClickRouter(this, 1))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogCustomBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            val margin = resources.getDimensionPixelSize(R.dimen.dialog_margin)
            val width = resources.displayMetrics.widthPixels
            val dialogWidth = width - margin * 2
            setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The transparent window leaves the chosen background drawable as the visible shape.
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }
}
