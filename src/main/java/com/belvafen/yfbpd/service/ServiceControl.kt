package com.belvafen.yfbpd.service

/**
 * What YunbaoServiceManager needs from the running VPN service, which it holds softly in
 * serviceControl.
 */
interface ServiceControl {
    fun getService(): YunbaoVpnService

    /** Builds the TUN interface; called from the core's setup callback, which maps a throw to -1. */
    fun startVpn()

    fun stopVpn()
}
