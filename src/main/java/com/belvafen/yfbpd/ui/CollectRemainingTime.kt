/*
 * Emits a single Unit so that RemainingTimeCollector computes the remaining time once and passes
 * the result to action.
 */
package com.belvafen.yfbpd.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * 在IO线程触发剩余时间计算
 */
suspend fun HomeFragment.collectRemainingTime(action: (remainingTime: Long) -> Unit) {
    flow { emit(Unit) }
        .flowOn(Dispatchers.IO)
        .collect(RemainingTimeCollector(this, action))
}
