/*
 * Runs one line's node fetch while holding a permit from the caller's shared semaphore, with a
 * 3000 ms limit. On timeout it logs a warning and returns the line marked unsuccessful, and the
 * finally block releases the permit in every case.
 */
package com.belvafen.yfbpd.util

import com.belvafen.yfbpd.util.SpeedTestManager.LineNodeData
import java.util.concurrent.Semaphore
import kotlinx.coroutines.withTimeoutOrNull

suspend fun fetchNodeDataWithTimeout(
    semaphore: Semaphore,
    manager: SpeedTestManager,
    lineData: LineNodeData
): LineNodeData {
    semaphore.acquire()

    return try {
        withTimeoutOrNull(3000L) {
            fetchNodeInfoWithLogging(manager, lineData)
        } ?: run {
            LogUtils.warn(
                "SpeedTestManager: 线路 ${lineData.lineId} 后台获取节点信息超时",
                null
            )

            lineData.copy(isSuccess = false)
        }
    } finally {
        semaphore.release()
    }
}
