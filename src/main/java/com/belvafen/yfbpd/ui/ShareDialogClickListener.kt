/*
 * Handles the buttons of the share dialog. Confirm does nothing. Cancel copies the fragment's
 * share content and URL, joined by a newline, to the clipboard, opens a system chooser to send the
 * same text and shows a success toast.
 */
package com.belvafen.yfbpd.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.common.CommonDialogFragment

class ShareDialogClickListener(private val fragment: ShareFragment) :
    CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {

    }

    override fun onCancel() {
        val textToCopy = "${fragment.shareContent}\n${fragment.shareUrl}"
        val clipboard = fragment.requireContext()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("share", textToCopy)
        clipboard.setPrimaryClip(clip)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "${fragment.shareContent}\n${fragment.shareUrl}")
        }
        // The success toast appears as soon as the chooser opens, before any target is picked.
        fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.share_app)))
        Toaster.show(fragment.getString(R.string.share_success))
    }
}
