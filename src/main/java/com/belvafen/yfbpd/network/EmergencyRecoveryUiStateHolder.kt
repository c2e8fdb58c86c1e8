package com.belvafen.yfbpd.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Read-only view over a private flow that starts as false; true while a recovery runs.
 */
internal class EmergencyRecoveryUiStateHolder {
    private val mutableState = MutableStateFlow(false)
    val state: StateFlow<Boolean> = mutableState.asStateFlow()

    fun update(inProgress: Boolean) {
        mutableState.value = inProgress
    }
}
