package com.belvafen.yfbpd.ui

import android.content.Intent
import android.provider.Settings
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.util.Utils
import com.belvafen.yfbpd.util.showToast

/**
 * 时间设置弹窗的监听器
 */
class DateSettingsListener(val fragment: HomeFragment) : CommonDialogFragment.DialogClickListener {
    /**
     * Tries date settings, then general settings, then a toast; the app restarts whatever the
     * outcome. The confirm-labelled button calls onCancel (unnamed.DialogButtonClickListener).
     */
    override fun onCancel() {
        val context = fragment.requireActivity()
        try {
            val intent = Intent(Settings.ACTION_DATE_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // 如果直接跳转失败，尝试跳转到系统设置
            try {
                // Reached when the date settings screen cannot be opened, for example when
                // startActivity throws.
                val intent = Intent(Settings.ACTION_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e2: Exception) {
                // 如果都失败了，显示提示信息
                context.showToast("无法打开时间设置，请手动设置")
            }
        }
        // The restart runs right after startActivity returns, not when the user comes back from
        // settings.
        val activity = fragment.requireActivity()
        Utils.restartApp(activity)
    }

    override fun onConfirm() {
        //空实现
    }

}
