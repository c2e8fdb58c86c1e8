/*
 * Fetches node data for every line concurrently, with one async task per line sharing a
 * three-permit semaphore that caps in-flight fetches at three. awaitAll returns the results in the
 * same order as availableLines.
 */
package com.belvafen.yfbpd.util

import com.belvafen.yfbpd.util.SpeedTestManager.LineNodeData
import java.util.concurrent.Semaphore
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun fetchAllNodeData(
    availableLines: List<LineNodeData>,
    manager: SpeedTestManager
): List<LineNodeData> {
    val semaphore = Semaphore(3)

    return coroutineScope {
        availableLines.map { lineData ->
            async {
                fetchNodeDataWithTimeout(
                    semaphore = semaphore,
                    manager = manager,
                    lineData = lineData
                )
            }
        }.awaitAll()
    }
}
