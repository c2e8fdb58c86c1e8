/*
 * Keeps the user on the current screen: both the confirm and cancel handlers do nothing.
 */
package com.belvafen.yfbpd.ui

import com.belvafen.yfbpd.common.CommonDialogFragment

/**
 * VPN权限弹窗的监听器
 */
class VpnPermissionErrorListener : CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        // 不需要跳转，保持在当前页面
    }

    override fun onCancel() {
        // 不需要额外操作
    }

}
