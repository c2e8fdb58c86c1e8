/*
 * Produces an endless stream of ticks: it emits immediately and then again after every one-second
 * delay.
 */
package com.belvafen.yfbpd.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun remainingTimeTicker(): Flow<Unit> = flow {
    while (true) {
        emit(Unit)
        delay(1000)
    }
}
