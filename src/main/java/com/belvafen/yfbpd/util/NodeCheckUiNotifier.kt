/*
 * Shows a long Snackbar on the Activity's content view asking the user to check the node, anchored
 * above the bottom navigation when that view exists. Its action reopens MainActivity with a flag
 * to auto-select a line. It must be called on the UI thread. It returns false without showing
 * anything when the Activity is finishing, destroyed or has no content view.
 */
package com.belvafen.yfbpd.util

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.belvafen.yfbpd.ui.MainActivity
import com.belvafen.yfbpd.R

/**
 * 检测节点 UI 提示（Snackbar）。支持 Activity 中调用，需在 UI 线程。
 */
object NodeCheckUiNotifier {

    /**
     * 显示检测节点 Snackbar。Activity 未销毁时 show 并返回 true。
     */
    fun showNodeCheckSnackbar(activity: Activity): Boolean {
        // A finishing or destroyed Activity cannot host the Snackbar, so the caller learns from
        // false that nothing was shown.
        if (activity.isFinishing || activity.isDestroyed) return false
        val rootView = activity.findViewById<View>(android.R.id.content) ?: return false
        val message = activity.getString(R.string.dialog_node_check_msg)
        val snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)

        // 有底部导航时，将 Snackbar 锚定到导航栏上方
        activity.findViewById<View>(R.id.bottomNavigation)?.let(snackbar::setAnchorView)

        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and clears anything above it, so
        // the EXTRA_AUTO_SELECT_LINE flag reaches that instance instead of a new one.
        snackbar.setAction(R.string.action_change_line) {
            // 跳转到主界面并切换到线路 Tab
            val intent = Intent(activity, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(MainActivity.EXTRA_AUTO_SELECT_LINE, true)
            }
            activity.startActivity(intent)
        }
        snackbar.show()
        // true only means show was requested; the Snackbar may still be dismissed or replaced
        // later.
        return true
    }
}
