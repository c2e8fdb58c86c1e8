/*
 * Turns a finished outcome into exactly one callback: completion with the fastest line if there is
 * one, otherwise failure with the outcome's message or a default.
 */
package com.belvafen.yfbpd.util

private fun notifySpeedTestOutcome(
    finalOutcome: SpeedTestManager.SpeedTestOutcome,
    callback: SpeedTestManager.SpeedTestCallback
) {
    val bestLine: SpeedTestManager.LineNodeData? = finalOutcome.fastestLine
    if (bestLine != null) {
        callback.onSpeedTestComplete(bestLine)
    } else {
        callback.onSpeedTestFailed(finalOutcome.failureMessage ?: "测速失败")
    }
}
