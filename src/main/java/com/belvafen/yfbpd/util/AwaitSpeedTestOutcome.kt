/*
 * Runs the manager's speed-test flow until the deadline and stores each partial result list in the
 * shared reference, so its holder can read progress even when the flow ends early.
 */
package com.belvafen.yfbpd.util

import kotlin.jvm.internal.Ref

private suspend fun awaitSpeedTestOutcome(
    manager: SpeedTestManager,
    availableLines: List<SpeedTestManager.LineNodeData>,
    deadlineMs: Long,
    partialSpeedTestResults: Ref.ObjectRef<List<SpeedTestManager.SpeedTestResult>?>
): SpeedTestManager.SpeedTestOutcome {
    return manager.runSpeedTestFlow(
        availableLineNodeDataList = availableLines,
        deadlineMs = deadlineMs,
        onPartialResults = { partial ->
            partialSpeedTestResults.element = partial
        }
    )
}
