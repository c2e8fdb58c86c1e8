/*
 * Handles double-press-to-exit: a back press within two seconds of the previous one finishes the
 * activity; otherwise the press time is recorded and a toast is shown. The callback starts
 * disabled, so it does nothing until something enables it.
 */
package com.belvafen.yfbpd.ui

import androidx.activity.OnBackPressedCallback
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R

/**
 * 双击退出应用的回调处理
 */
class ExitConfirmCallback(private val fragment: HomeFragment) : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        val now = System.currentTimeMillis()
        if (now - fragment.lastBackPressTime < 2000) {
            fragment.requireActivity().finish()
        } else {
            fragment.lastBackPressTime = now
            fragment.requireContext().let {
                val message = fragment.getString(R.string.press_again_to_exit)
                Toaster.show(message)
            }
        }
    }
}
