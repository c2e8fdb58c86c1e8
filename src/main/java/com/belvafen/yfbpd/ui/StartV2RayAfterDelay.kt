/*
 * Suspends 500 ms without blocking, then starts the VPN connection; cancelling the caller skips
 * the start.
 */
package com.belvafen.yfbpd.ui

import kotlinx.coroutines.delay

suspend fun startV2RayAfterDelay(fragment: HomeFragment) {
    delay(500)
    fragment.startVpnConnection()
}
