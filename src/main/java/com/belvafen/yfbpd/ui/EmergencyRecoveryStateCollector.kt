/*
 * Copies each emergency-recovery state value onto the fragment's buttonLocked flag, then refreshes
 * the button to match.
 */
package com.belvafen.yfbpd.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * VPN紧急恢复状态观察
 */
class EmergencyRecoveryStateCollector(
    private val fragment: HomeFragment
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        fragment.buttonLocked = value
        fragment.refreshButtonState()
    }
}
