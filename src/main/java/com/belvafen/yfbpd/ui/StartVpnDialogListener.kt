/*
 * Gives the dialog a listener whose confirm and cancel handlers both do nothing.
 */
package com.belvafen.yfbpd.ui

import com.belvafen.yfbpd.common.CommonDialogFragment

/**
 * 启动VPN弹窗的监听器
 */
class StartVpnDialogListener : CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        // 用户确认
    }

    override fun onCancel() {
        // 用户取消
    }

}
