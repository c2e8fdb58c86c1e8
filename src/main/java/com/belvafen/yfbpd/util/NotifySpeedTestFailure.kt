/*
 * Reports a speed-test exception to the callback as a failure message built from the exception's
 * text.
 */
package com.belvafen.yfbpd.util

private fun notifySpeedTestFailure(callback: SpeedTestManager.SpeedTestCallback, e: Exception) {
    callback.onSpeedTestFailed("测速过程异常: ${e.message}")
}
