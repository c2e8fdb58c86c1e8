/*
 * Suspends while collecting the coordinator's UI state, updating the fragment's button on every
 * emission.
 */
package com.belvafen.yfbpd.ui

import com.belvafen.yfbpd.network.EmergencyVpnRecoveryCoordinator

/**
 * 观察VPN紧急恢复状态
 */
suspend fun HomeFragment.observeEmergencyRecoveryState() {
    EmergencyVpnRecoveryCoordinator.uiState
        .collect(EmergencyRecoveryStateCollector(this))
}
