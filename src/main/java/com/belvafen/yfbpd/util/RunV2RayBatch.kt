/*
 * Measures each line's delay one at a time through the V2Ray instance, with one deadline shared by
 * the whole list. Each line is serialized on its own, measured with whatever time is left, and its
 * JSON reply is parsed into results. The loop stops on cancellation, when the manager says to
 * stop, or when time runs out. Each line the loop reaches adds at least one result.
 */
package com.belvafen.yfbpd.util

import android.os.SystemClock
import com.google.gson.Gson
import com.belvafen.yfbpd.service.YunbaoServiceManager
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun runV2RayBatch(
    scope: CoroutineScope,
    lineDataList: List<SpeedTestManager.LineNodeData>,
    manager: SpeedTestManager,
    batchTimeoutMs: Long
): List<SpeedTestManager.SpeedTestResult> {
    LogUtils.info("SpeedTestManager: 开始V2Ray测速，共 ${lineDataList.size} 条线路")
    // This check runs before the V2Ray instance is fetched, so a stopped test returns empty
    // without touching the service.
    if (!manager.shouldContinueSpeedTest()) return emptyList()

    return try {
        // The return inside run exits runV2RayBatch itself, so a missing instance yields an empty
        // list, not a failed entry per line.
        val v2 = YunbaoServiceManager.getV2RayPoint() ?: run {
            LogUtils.error("SpeedTestManager: V2RayPoint实例为null，无法进行V2Ray测速")
            return emptyList()
        }

        val gson = Gson()
        val resultType: Type = PerformSpeedTestResultType().type
        // One deadline on the elapsed-realtime clock covers every line. For example, with a 5000
        // ms timeout, if the first line takes 3000 ms, the second gets about 2000 ms.
        val batchDeadline = SystemClock.elapsedRealtime() + batchTimeoutMs
        val results = mutableListOf<SpeedTestManager.SpeedTestResult>()

        for (data in lineDataList) {
            if (!scope.isActive || !manager.shouldContinueSpeedTest()) break

            val remaining = batchDeadline - SystemClock.elapsedRealtime()
            // Lines after this point get no result entry at all, not even a failed one.
            if (remaining <= 0) {
                LogUtils.warn("SpeedTestManager: V2Ray测速剩余时间不足，停止后续测速")
                break
            }

            // One line is wrapped in a list, which keeps the array shape that the result parsing
            // below also uses.
            val singleJson = gson.toJson(listOf(data))
            val singleJsonResult = try {
                v2.batchMeasureDelayWithTimeout(
                    singleJson,
                    "http://www.gstatic.com/generate_204",
                    1,
                    remaining.coerceAtLeast(1)
                )
            } catch (e: Exception) {
                // A thrown call becomes an empty string. Gson returns null for that, so the !!
                // below throws and the catch yields an empty list.
                LogUtils.error("SpeedTestManager: V2Ray单条测速异常: ${e.message}")
                ""
            }

            val singleResult = try {
                gson.fromJson<List<SpeedTestManager.SpeedTestResultV2Ray>>(singleJsonResult, resultType)!!
            } catch (e: Exception) {
                LogUtils.error("SpeedTestManager: 解析V2Ray测速结果失败: ${e.message}")
                emptyList()
            }

            // With no parsed entry, this line still appears in the results as a failure with ping
            // Long.MAX_VALUE.
            if (singleResult.isEmpty()) {
                LogUtils.warn("SpeedTestManager: 线路 ${data.nodeId ?: data.lineId} V2Ray测速失败: 无结果")
                results.add(
                    SpeedTestManager.SpeedTestResult(
                        lineNodeData = data,
                        pingTime = Long.MAX_VALUE,
                        isSuccess = false,
                        failureReason = "测速失败"
                    )
                )
            } else {
                // Line data here is rebuilt from each V2Ray entry via toLineNodeData rather than
                // taken from data.
                singleResult.forEach { v2Result ->
                    val lineData = v2Result.toLineNodeData()
                    // Failed entries get Long.MAX_VALUE whatever delay was reported, so a failure
                    // never carries a usable ping.
                    val delay = if (v2Result.success) v2Result.delay else Long.MAX_VALUE
                    if (v2Result.success) {
                        LogUtils.info("SpeedTestManager: 线路 ${v2Result.nodeId} V2Ray测速成功，耗时: ${v2Result.delay}ms")
                    } else {
                        LogUtils.warn("SpeedTestManager: 线路 ${v2Result.nodeId} V2Ray测速失败: ${v2Result.error}")
                    }
                    results.add(
                        SpeedTestManager.SpeedTestResult(
                            lineNodeData = lineData,
                            pingTime = delay,
                            isSuccess = v2Result.success,
                            failureReason = if (!v2Result.success) v2Result.error else null
                        )
                    )
                }
            }
        }

        val successfulTests = results.count { it.isSuccess }
        val failedTests = results.count { !it.isSuccess }
        LogUtils.info("SpeedTestManager: V2Ray测速结果转换完成，成功: $successfulTests, 失败: $failedTests")
        results
    } catch (e: Exception) {
        // An exception outside the per-line catches discards every result gathered so far and
        // returns an empty list.
        LogUtils.error("SpeedTestManager: V2Ray测速异常: ${e.message}")
        e.printStackTrace()
        emptyList()
    }
}
