/*
 * Holds one loading dialog and its pending dismiss runnable, with a Handler on the main looper.
 */
package com.belvafen.yfbpd.common

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import com.belvafen.yfbpd.util.LogUtils

/**
 * Holds the shared loading dialog; BaseActivity builds and shows it and posts the delayed dismiss.
 */
object LoadingDialogManager {
    var dialog: AlertDialog? = null
    var dismissTask: Runnable? = null
    val handler = Handler(Looper.getMainLooper())

    fun dismiss() {
        safeDismiss()
    }

    private fun safeDismiss() {
        try {
            // A showing dialog is dismissed only if its decor view is still attached; in every
            // case, even after a logged exception, finally forgets the dialog and removes any
            // pending dismiss runnable.
            dialog?.takeIf { it.isShowing }?.let { d ->
                val window = d.window
                if (window?.decorView?.isAttachedToWindow == true) {
                    d.dismiss()
                }
            }
        } catch (exception: Exception) {
            LogUtils.error("LoadingDialogManager: Error dismissing dialog - ${exception.message}", null)
        } finally {
            dialog = null
            dismissTask?.let { handler.removeCallbacks(it) }
            dismissTask = null
        }
    }
}
