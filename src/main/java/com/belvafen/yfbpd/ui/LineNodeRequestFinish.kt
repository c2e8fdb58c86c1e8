/*
 * Waits half a second, refreshes the VPN connection, then clears the pending-connect flag.
 */
package com.belvafen.yfbpd.ui

import kotlinx.coroutines.delay

/**
 * 请求线路节点后刷新VPN状态
 */
suspend fun HomeFragment.finishLineNodeRequest() {
    delay(500)
    // 刷新VPN状态，清除连接中标志
    startVpnConnection()
    vpnConnectPending = false
}
