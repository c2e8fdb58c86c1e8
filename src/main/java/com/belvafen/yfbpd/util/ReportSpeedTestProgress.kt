/*
 * Forwards a progress percentage to the callback, logging rather than propagating any exception
 * the callback throws.
 */
package com.belvafen.yfbpd.util

fun reportSpeedTestProgress(callback: SpeedTestManager.SpeedTestCallback, percent: Int) {
    try {
        callback.onSpeedTestProgress(percent)
    } catch (e: Exception) {
        LogUtils.warn("SpeedTestManager: 调用onSpeedTestProgress回调时发生异常: ${e.message}", null)
    }
}
