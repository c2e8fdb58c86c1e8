/*
 * Runs a speed test over the enabled lines stored in MmkvDataManager, picks the node with the
 * lowest delay, caches it in the encrypted store and reports the result through SpeedTestCallback.
 * performSpeedTestFlow returns a cached node while the cache is still valid. Otherwise
 * processAvailableLinesForSpeedTest sets the running flag and launches an IO coroutine that runs
 * runSpeedTestFlow under a 45 s limit. runSpeedTestFlow has three phases: it fetches node info
 * three lines at a time, passes the successful lines through V2RayPoint.processLineDataList, and
 * then measures them one at a time with runV2RayBatch. The running flag, the two job references
 * and the atomic progress counters are shared by the test coroutine, the once-a-second progress
 * reminder and stopSpeedTestIfRunning. Clearing the flag makes each later shouldContinueSpeedTest
 * check end the test.
 */
package com.belvafen.yfbpd.util

import android.content.Context
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belvafen.yfbpd.model.LineInfo
import com.belvafen.yfbpd.model.NodeInfo
import com.belvafen.yfbpd.service.YunbaoServiceManager
import com.belvafen.yfbpd.storage.MmkvDataManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 速度测试管理器，负责线路测速相关的所有逻辑
 * 包括：节点信息获取、线路测速、最快节点选择
 * 
 * 注意：此管理器为单例模式，不维护群组线路列表状态
 * 群组信息应从 MmkvDataManager 获取，避免状态同步问题
 */
class SpeedTestManager {
    
    /**
     * Holds the shared instance and the limits that bound every phase of the test.
     */
    companion object {
        /**
         * 单例实例（线程安全）
         */
        val shared: SpeedTestManager by lazy { SpeedTestManager() }
        
        /**
         * A line is skipped when its country's icon parses to this value; an icon that is not an
         * integer parses to null and is kept.
         */
        private const val EXCLUDED_COUNTRY_ICON_VALUE = 612
        
        // 测速相关超时配置
        private const val NODE_INFO_REQUEST_TIMEOUT_MS = 3000L // 节点信息请求超时：3秒
        /**
         * Pause between two progress callbacks in startProgressReminder; a callback is sent on
         * every tick, even when the value has not changed.
         */
        private const val SPEED_TEST_PROGRESS_INTERVAL_MS = 1000L // 进度提醒间隔：1秒
        /**
         * performSpeedTest passes the smaller of this and the time left before the overall
         * deadline to each batch.
         */
        private const val SPEED_TEST_BATCH_TIMEOUT_MS = 45000L // 测速批量超时：45秒
        
        /**
         * Used as the chunk size, so each chunk waits for its slowest request before the next
         * chunk starts.
         */
        private const val MAX_CONCURRENT_NODE_REQUESTS = 3 // 后台并发获取节点信息时的并发数
        /**
         * Serves both as the loop step and as the batch size in performSpeedTest; with 1, partial
         * results and progress update after every line.
         */
        private const val MAX_CONCURRENT_V2RAY_TESTS = 1 // V2Ray测速串行执行，一次只测试1个节点
        // 测速流程总超时
        private const val SPEED_TEST_TOTAL_TIMEOUT_MS = 45000L
    }
    
    /**
     * 测速线路节点数据类
     */
    data class LineNodeData(
        val lineId: String,              // Line ID，对应 LineInfo.Line.id
        val nodeId: Int? = null,          // Node ID（从 getNodeInfoGlobally 返回）
        val nodeData: String? = null,     // 节点数据（用于测速）
        val nodeInfo: String? = null,     // 节点配置信息
        val isSuccess: Boolean = false    // 是否成功获取节点信息
    )
    
    /**
     * V2Ray库返回的单个结果数据类
     */
    data class SpeedTestResultV2Ray(
        val lineId: String,               // 线路ID
        val nodeId: Int?,                 // 节点ID
        val nodeData: String?,            // 节点数据
        val nodeInfo: String?,            // 节点信息
        val delay: Long,                  // 延迟时间（毫秒）
        val success: Boolean,             // 是否成功
        val error: String? = null         // 错误信息
    ) {
        /**
         * 转换为 LineNodeData
         */
        fun toLineNodeData(): LineNodeData {
            // The delay and error are not carried over; only success maps to isSuccess.
            return LineNodeData(
                lineId = lineId,
                nodeId = nodeId,
                nodeData = nodeData,
                nodeInfo = nodeInfo,
                isSuccess = success
            )
        }
    }
    
    /**
     * 速度测试结果数据类
     * 用于封装单个线路的测速结果
     * @param failureReason 失败原因（如果测速失败），用于调试和错误提示
     */
    data class SpeedTestResult(
        val lineNodeData: LineNodeData,
        val pingTime: Long,
        val isSuccess: Boolean,
        val failureReason: String? = null
    )

    /**
     * 测速回调接口
     * 用于在测速流程的关键节点通知外部监听者
     */
    interface SpeedTestCallback {
        /**
         * 测速开始回调
         * 在测速流程开始时调用
         */
        fun onSpeedTestStart()
        
        /**
         * 测速进度回调
         * @param progressPercent 当前进度（0-100）
         */
        fun onSpeedTestProgress(progressPercent: Int)
        
        /**
         * 测速完成回调
         * @param fastestLine 最快线路信息（LineNodeData），如果测速失败则为null
         */
        fun onSpeedTestComplete(fastestLine: LineNodeData?)
        
        /**
         * 测速失败回调
         * @param error 失败原因
         */
        fun onSpeedTestFailed(error: String)
    }

    /**
     * 测速结果包装
     * 用于区分成功完成和失败。
     */
    data class SpeedTestOutcome(
        val fastestLine: LineNodeData?,
        val failureMessage: String?
    )

    // 当前测速任务与进度提醒任务
    private var speedTestJob: Job? = null
    /**
     * Launched as a child of the test job, so cancelling speedTestJob also stops it; each path
     * that ends a test cancels it and sets it to null.
     */
    private var progressReminderJob: Job? = null
    /**
     * Guards against a second concurrent start and acts as the stop signal;
     * shouldContinueSpeedTest reads it between phases and between batches.
     */
    private val isSpeedTestRunning = AtomicBoolean(false)

    // 测速进度统计（1 秒提醒一次）
    private val speedTestProgressPercent = AtomicInteger(0)
    /**
     * Set once the list of measurable lines is known; while it is 0, increments are ignored.
     */
    private val speedTestProgressTotal = AtomicInteger(0)
    /**
     * Counts measured lines; the percentage is derived from this count and the total.
     */
    private val speedTestProgressCompleted = AtomicInteger(0)
    
    /**
     * 处理可用线路并准备测速
     * @param lineInfoList 线路信息结果
     */
    private fun processAvailableLinesForSpeedTest(
        lineInfoList: LineInfo.Result,
        callback: SpeedTestCallback
    ): Boolean {
        // Holds only line IDs at this point; node fields are filled in later by runSpeedTestFlow.
        val availableLineNodeDataList = mutableListOf<LineNodeData>()
        
        // 直接遍历 Result 结构，提取所有 enable=1 的线路（跳过被排除图标的国家）
        lineInfoList.vip.forEach { country ->
            val countryIcon = country.country.icon.toIntOrNull()
            // A null icon is never equal to the excluded value, so lines whose icon does not parse
            // are included.
            if (countryIcon != EXCLUDED_COUNTRY_ICON_VALUE) {
                // 遍历该国家下的所有线路
                country.linelist.forEach { linelist ->
                    if (linelist.enable == 1) {
                        // 仅保存线路ID，节点信息稍后获取
                        availableLineNodeDataList.add(
                            LineNodeData(
                                lineId = linelist.id.toString()
                            )
                        )
                        
                        LogUtils.i("SpeedTestManager: 找到可用线路 - ID: ${linelist.id}, 名称: ${linelist.name}, 国家: ${country.country.name}")
                    }
                }
            }
        }
        
        LogUtils.i("SpeedTestManager: 共找到 ${availableLineNodeDataList.size} 条enable=1的线路")
        
        // 检查是否有可用线路（避免无意义的测速）
        if (availableLineNodeDataList.isEmpty()) {
            LogUtils.w("SpeedTestManager: 没有找到任何enable=1的线路", null)
            // Returns without touching the running flag, so performSpeedTestFlow reports "no
            // lines" to the callback.
            return false
        }
        
        // 检查是否有测速任务正在进行
        if (isSpeedTestRunning.get() && speedTestJob?.isActive == true) {
            // A test is already active, so this call returns false and gets no callback; only the
            // callback of the running test receives the result.
            return false
        }
        if (isSpeedTestRunning.get() && speedTestJob?.isActive != true) {
            // Recovers from a flag left true with no live job, which would otherwise block every
            // later start.
            LogUtils.w("SpeedTestManager: 检测到测速标志异常（标志为true但任务不存在或已结束），重置状态", null)
            isSpeedTestRunning.set(false)
            speedTestJob = null
        }
        
        // The flag must be true before launch, because shouldContinueSpeedTest and
        // selectFastestLine return early when it is false.
        isSpeedTestRunning.set(true)
        resetSpeedTestProgress()
        try {
            // Runs on the caller's thread; an exception is logged so that the test still starts.
            callback.onSpeedTestStart()
        } catch (e: Exception) {
            LogUtils.w("SpeedTestManager: 调用onSpeedTestStart回调时发生异常: ${e.message}", null)
        }
        
        val totalTimeoutMs = SPEED_TEST_TOTAL_TIMEOUT_MS
        // Uses elapsedRealtime, which wall-clock changes do not affect; runSpeedTestFlow checks
        // the time left against this deadline between phases.
        val deadlineMs = SystemClock.elapsedRealtime() + totalTimeoutMs
        var partialSpeedTestResults: List<SpeedTestResult> = emptyList()
        // A fresh scope with a SupervisorJob, not tied to any caller lifecycle; speedTestJob is
        // the only handle that can stop it.
        val newJob = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            // Started inside this coroutine, so the reminder becomes a child of the test job.
            startProgressReminder(this, callback)

            try {
                // Null means the 45 s total elapsed. partialSpeedTestResults grows with each
                // measured batch, so a timeout during measurement still picks from those.
                val speedTestOutcome = withTimeoutOrNull(totalTimeoutMs) {
                    runSpeedTestFlow(
                        availableLineNodeDataList,
                        deadlineMs = deadlineMs,
                        onPartialResults = { partialSpeedTestResults = it }
                    )
                }
                if (speedTestOutcome == null) {
                    // On timeout, the coroutine stops waiting, and this call asks V2RayPoint to
                    // stop any measurement still in flight.
                    YunbaoServiceManager.getV2RayPoint()?.cancelBatchMeasureDelay()
                }
                // If stopSpeedTestIfRunning cleared the flag, the coroutine ends with no callback.
                if (!this.isActive || !isSpeedTestRunning.get()) {
                    return@launch
                }

                // For example, two partial results at 120 ms and 80 ms that both succeeded produce
                // the 80 ms line as the result.
                val terminalOutcome = speedTestOutcome ?: buildTimeoutOutcome(partialSpeedTestResults)
                progressReminderJob?.cancel()
                progressReminderJob = null
                // Cleared before the Main callback runs, so the callback can start a new test
                // without hitting the running guard.
                isSpeedTestRunning.set(false)
                withContext(Dispatchers.Main) {
                    val fastestLine = terminalOutcome.fastestLine
                    if (fastestLine != null) {
                        callback.onSpeedTestComplete(fastestLine)
                    } else {
                        callback.onSpeedTestFailed(terminalOutcome.failureMessage ?: "没有找到可用线路")
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Covers stops raised inside the flow by shouldContinueSpeedTest checks as well as
                // job cancellation; no callback is sent.
                LogUtils.w("SpeedTestManager: 测速任务被取消: ${e.message}", null)
            } catch (e: Exception) {
                LogUtils.e("SpeedTestManager: 测速流程异常: ${e.message}", null)
                // Reports a failure only if the test was not stopped in the meantime.
                if (this.isActive && isSpeedTestRunning.get()) {
                    progressReminderJob?.cancel()
                    progressReminderJob = null
                    isSpeedTestRunning.set(false)
                    withContext(Dispatchers.Main) {
                        callback.onSpeedTestFailed("测速失败: ${e.message}")
                    }
                }
            } finally {
                // A stopped test that ends late leaves the state of a newer test alone.
                if (speedTestJob === coroutineContext[Job]) {
                    progressReminderJob?.cancel()
                    progressReminderJob = null
                    isSpeedTestRunning.set(false)
                    speedTestJob = null
                }
            }
        }
        // The reference used by the start guard, by stopSpeedTestIfRunning and by the identity
        // check in the finally block.
        speedTestJob = newJob
        
        return true
    }

    /**
     * Turns a timed-out run into an outcome: the fastest successful partial result, or one of two
     * failure messages depending on whether any results were collected.
     */
    private fun buildTimeoutOutcome(partialSpeedTestResults: List<SpeedTestResult>): SpeedTestOutcome {
        LogUtils.w("SpeedTestManager: 测速流程总体超时，检查部分结果", null)
        if (partialSpeedTestResults.isNotEmpty()) {
            LogUtils.i("SpeedTestManager: 超时前收集到 ${partialSpeedTestResults.size} 个部分结果，尝试选择最快节点")
            // Also writes the cache; returns null if the test has already been stopped.
            val fastestLine = selectFastestLine(partialSpeedTestResults)
            if (fastestLine != null) {
                LogUtils.i("SpeedTestManager: 超时情况下成功选择到最快节点，NodeID: ${fastestLine.nodeId}")
                return SpeedTestOutcome(fastestLine, null)
            }
            LogUtils.w("SpeedTestManager: 超时情况下部分结果中没有可用节点", null)
            return SpeedTestOutcome(null, "测速超时，未找到可用节点")
        }
        return SpeedTestOutcome(null, "测速超时")
    }

    /**
     * Sends the lines to V2RayPoint as Gson JSON and parses the reply back, so LineNodeData
     * property names serve as the JSON keys on both sides.
     */
    private fun processLineDataList(
        availableLineNodeDataList: List<LineNodeData>
    ): List<LineNodeData> {
        LogUtils.i("SpeedTestManager: 第二步开始，后台调用V2RayPoint处理lineDataList，共有 ${availableLineNodeDataList.size} 条可用线路")
        if (availableLineNodeDataList.isEmpty()) {
            LogUtils.w("SpeedTestManager: 没有可用的线路数据进行处理", null)
            return emptyList()
        }
        val v2RayPoint = YunbaoServiceManager.getV2RayPoint()
            ?: throw IllegalStateException("V2RayPoint实例不可用")
        val gson = Gson()
        val lineDataListJson = gson.toJson(availableLineNodeDataList)
        val processedJson = v2RayPoint.processLineDataList(lineDataListJson)

        val resultType = object : TypeToken<List<LineNodeData>>() {}.type
        return gson.fromJson(processedJson, resultType)
    }

    /**
     * Becomes negative once the deadline has passed; callers treat zero or less as timed out.
     */
    private fun remainingTimeMs(deadlineMs: Long): Long =
        deadlineMs - SystemClock.elapsedRealtime()

    /**
     * Zeroes all three counters; a zero total also makes later increments no-ops.
     */
    private fun resetSpeedTestProgress() {
        speedTestProgressTotal.set(0)
        speedTestProgressCompleted.set(0)
        speedTestProgressPercent.set(0)
    }

    /**
     * A negative total is clamped to 0, and the percentage restarts at 0.
     */
    private fun initSpeedTestProgress(total: Int) {
        speedTestProgressTotal.set(total.coerceAtLeast(0))
        speedTestProgressCompleted.set(0)
        updateSpeedTestProgress(total.coerceAtLeast(0), 0)
    }

    /**
     * For example, with a total of 4, the third increment sets the percentage to 75.
     */
    private fun incrementSpeedTestProgressCompleted() {
        val total = speedTestProgressTotal.get()
        if (total <= 0) return
        val completed = speedTestProgressCompleted.incrementAndGet()
        updateSpeedTestProgress(total, completed)
    }

    private fun currentSpeedTestProgressPercent(): Int = speedTestProgressPercent.get()

    /**
     * Returns a SpeedTestOutcome carrying a message at each early exit rather than null, and
     * throws CancellationException when the flag is cleared between phases. onPartialResults
     * receives the cumulative measured list.
     */
    suspend fun runSpeedTestFlow(
        availableLineNodeDataList: List<LineNodeData>,
        deadlineMs: Long,
        onPartialResults: (List<SpeedTestResult>) -> Unit
    ): SpeedTestOutcome {
        
        // 第一步：后台受控并发调用getNodeInfoGlobally
        LogUtils.i("SpeedTestManager: 开始后台受控并发获取 ${availableLineNodeDataList.size} 条线路的节点信息")
        
        // chunked(3) keeps at most 3 requests in flight, and each chunk waits for all its members.
        // For example, 7 lines run as 3, 3, 1.
        val nodeInfoResults = coroutineScope {
            availableLineNodeDataList.chunked(MAX_CONCURRENT_NODE_REQUESTS).flatMap { chunk ->
                val batchResults = chunk.map { lineData ->
                    async {
                        // A fetch that times out or fails yields null and is dropped by
                        // filterNotNull; nodeInfo stays null until processLineDataList fills it
                        // in.
                        getNodeInfoGlobally(lineData.lineId)?.let { resultNode ->
                            lineData.copy(
                                nodeId = resultNode.nodeid,
                                nodeData = resultNode.nodedata,
                                isSuccess = true
                            )
                        }
                    }
                }.awaitAll()
                batchResults.filterNotNull()
            }
        }
        val successNodeDataList = nodeInfoResults
            .filter { it.isSuccess }
        
        LogUtils.i("SpeedTestManager: 后台受控并发成功获取 ${successNodeDataList.size}/${availableLineNodeDataList.size} 条线路的节点信息")
        
        successNodeDataList.forEach { nodeData ->
            LogUtils.i("SpeedTestManager: 后台线路数据 - LineID: ${nodeData.lineId}, NodeID: ${nodeData.nodeId}, NodeData长度: ${nodeData.nodeData?.length}")
        }
        
        if (successNodeDataList.isEmpty()) {
            LogUtils.w("SpeedTestManager: 后台没有成功获取到任何线路的节点信息，跳过速度测试", null)
            return SpeedTestOutcome(null, "无法获取节点信息")
        }
        
        // Returning a timeout message here ends the flow before the outer withTimeoutOrNull would
        // cut it off.
        if (remainingTimeMs(deadlineMs) <= 0L) {
            LogUtils.w("SpeedTestManager: 节点信息阶段耗时过长，超时退出", null)
            return SpeedTestOutcome(null, "测速超时")
        }
        // Thrown as cancellation so the launch block only logs it and sends no callback.
        if (!shouldContinueSpeedTest()) {
            throw kotlinx.coroutines.CancellationException("speed test stopped")
        }
        

        // 第二步：调用V2RayPoint处理线路数据
        val availableLineDataList: List<LineNodeData>
        try {
            availableLineDataList = processLineDataList(successNodeDataList)
        } catch (e: Exception) {
            LogUtils.e("SpeedTestManager: V2RayPoint处理线路数据时发生异常: ${e.message}", null)
            return SpeedTestOutcome(null, "V2RayPoint处理失败: ${e.message}")
        }
        if (!shouldContinueSpeedTest()) {
            throw kotlinx.coroutines.CancellationException("speed test stopped")
        }
        
        // Keeps only lines with non-empty nodeInfo, a nodeId and non-empty nodeData, which are the
        // fields the measurement needs.
        val androidLineDataList = availableLineDataList.filter { lineData ->
            lineData.nodeInfo?.isNotEmpty() == true && lineData.nodeId != null && lineData.nodeData?.isNotEmpty() == true
        }
        
        LogUtils.i("SpeedTestManager: 有效线路数据共 ${androidLineDataList.size} 条")
        
        if (androidLineDataList.isEmpty()) {
            LogUtils.w("SpeedTestManager: 没有有效的线路数据可以进行测速", null)
            return SpeedTestOutcome(null, "没有有效的线路数据")
        }

        // The total counts only lines that will be measured, so the percentage reaches 100 after
        // the last batch.
        initSpeedTestProgress(androidLineDataList.size)
        
        val remainingBeforeSpeedTest = remainingTimeMs(deadlineMs)
        if (remainingBeforeSpeedTest <= 0L) {
            LogUtils.w("SpeedTestManager: 进入测速阶段前已超时", null)
            return SpeedTestOutcome(null, "测速超时")
        }
        if (!shouldContinueSpeedTest()) {
            throw kotlinx.coroutines.CancellationException("speed test stopped")
        }
        
        // 第三步：后台测速所有线路
        LogUtils.i("SpeedTestManager: 开始第三步 - 后台并发测速所有线路，共 ${androidLineDataList.size} 条")
        // For example, if the earlier phases took 5 s, about 40 s remain, and that becomes the
        // batch limit instead of 45 s.
        val speedTestResults = performSpeedTest(
            androidLineDataList,
            batchTimeoutMs = minOf(SPEED_TEST_BATCH_TIMEOUT_MS, remainingBeforeSpeedTest),
            onPartialResults
        )
        
        LogUtils.i("SpeedTestManager: 所有测速任务已完成，共返回 ${speedTestResults.size} 个结果")
        // Publishes the full list so that a timeout after this point still selects from every
        // result.
        onPartialResults(speedTestResults)

        if (speedTestResults.isEmpty()) {
            LogUtils.w("SpeedTestManager: 测速结果为空", null)
            return SpeedTestOutcome(null, "没有找到可用线路")
        }

        // A mismatch is only logged; the selection still uses whatever results came back.
        if (speedTestResults.size != androidLineDataList.size) {
            LogUtils.w("SpeedTestManager: 测速结果数量不匹配 - 预期: ${androidLineDataList.size}, 实际: ${speedTestResults.size}", null)
        }

        val successCount = speedTestResults.count { it.isSuccess }
        val failureCount = speedTestResults.count { !it.isSuccess }
        LogUtils.i("SpeedTestManager: 所有测速完成，成功: $successCount, 失败: $failureCount")

        // Besides returning the winner, this call stores it in the encrypted cache.
        val fastestLine = selectFastestLine(speedTestResults)
        if (fastestLine != null) {
            return SpeedTestOutcome(fastestLine, null)
        }

        LogUtils.w("SpeedTestManager: 测速完成但没有找到可用线路", null)
        return SpeedTestOutcome(null, "没有找到可用线路")
    }

    /**
     * The line's node from the backend (fetchNodeInfoGlobally, /service/getnodes); null on a
     * failure or after 3 s.
     */
    suspend fun getNodeInfoGlobally(lineId: String): NodeInfo.Result? = withContext(Dispatchers.IO) {
        withTimeoutOrNull(NODE_INFO_REQUEST_TIMEOUT_MS) {
            fetchNodeInfoGlobally(lineId)
        }
    }

    /**
     * Measures lines in batches of MAX_CONCURRENT_V2RAY_TESTS through runV2RayBatch. A batch that
     * throws is recorded as failed, and after each batch a copy of all results so far is published
     * and progress advances by the batch size.
     */
    private suspend fun performSpeedTest(
        androidLineDataList: List<LineNodeData>,
        batchTimeoutMs: Long,
        onPartialResults: (List<SpeedTestResult>) -> Unit
    ): List<SpeedTestResult> = withContext(Dispatchers.IO) {
        val speedTestResults = mutableListOf<SpeedTestResult>()
        
        for (i in androidLineDataList.indices step MAX_CONCURRENT_V2RAY_TESTS) {
            // Both checks run before every batch, so a stop takes effect within one batch.
            if (!currentCoroutineContext().isActive) {
                throw kotlinx.coroutines.CancellationException("speed test job cancelled")
            }
            if (!shouldContinueSpeedTest()) {
                throw kotlinx.coroutines.CancellationException("speed test stopped")
            }
            // The end index is clamped, so the last batch may be shorter than the step.
            val batch = androidLineDataList.subList(
                i,
                minOf(i + MAX_CONCURRENT_V2RAY_TESTS, androidLineDataList.size)
            )
            val batchResults = try {
                // Each batch gets the same limit, computed once before measuring starts.
                runV2RayBatch(this, batch, this@SpeedTestManager, minOf(SPEED_TEST_BATCH_TIMEOUT_MS, batchTimeoutMs))
            } catch (e: Exception) {
                LogUtils.e("SpeedTestManager: 批次测速失败: ${e.message}", null)
                // Marks every line in the failed batch with Long.MAX_VALUE and isSuccess false, so
                // none of them can be chosen.
                batch.map { lineData ->
                    SpeedTestResult(
                        lineNodeData = lineData,
                        pingTime = Long.MAX_VALUE,
                        isSuccess = false,
                        failureReason = e.message
                    )
                }
            }
            
            // Results of a batch that finished after a stop are discarded.
            if (!shouldContinueSpeedTest()) {
                throw kotlinx.coroutines.CancellationException("speed test stopped")
            }
            
            speedTestResults.addAll(batchResults)
            // A copy is passed so that the holder does not keep a list that changes after later
            // batches.
            onPartialResults(speedTestResults.toList())
            
            // 每完成一个线路，进度加1（根据完成数/总数计算百分比）
            batch.forEach { _ ->
                incrementSpeedTestProgressCompleted()
            }
        }
        
        speedTestResults
    }

    /**
     * Picks the successful result with the lowest ping; minByOrNull keeps the first of any tie, so
     * 150, 90, 90 selects the first 90. Returns null when stopped, so a stopped test writes no
     * cache.
     */
    private fun selectFastestLine(speedTestResults: List<SpeedTestResult>): LineNodeData? {
        if (!shouldContinueSpeedTest()) {
            return null
        }
        if (speedTestResults.isEmpty()) {
            LogUtils.w("SpeedTestManager: 测速结果为空", null)
            return null
        }

        val successfulResults = speedTestResults.filter { it.isSuccess }
        if (successfulResults.isNotEmpty()) {
            val fastestResult = successfulResults.minByOrNull { it.pingTime }
            LogUtils.i(
                "SpeedTestManager: 找到${successfulResults.size}个成功节点，选择最快的: NodeID ${fastestResult?.lineNodeData?.nodeId}"
            )
            return saveFastestNodeAndReturn(fastestResult)
        } else {
            LogUtils.w("SpeedTestManager: 所有${speedTestResults.size}个线路测速都失败了", null)
            speedTestResults.forEach { result ->
                result.failureReason?.takeIf { it.isNotEmpty() }?.let { reason ->
                    LogUtils.i("SpeedTestManager: 节点${result.lineNodeData.nodeId}失败原因: $reason")
                }
            }
            return null
        }
    }

    /**
     * Writes the node ID, node data, save time and duration read by performSpeedTestFlow; a null
     * result writes nothing.
     */
    private fun saveFastestNodeAndReturn(fastestResult: SpeedTestResult?): LineNodeData? {
        fastestResult?.let {
            val nodeId = it.lineNodeData.nodeId
            val speed = it.pingTime
            LogUtils.i("SpeedTestManager: 选择最快线路 - NodeID: $nodeId, 速度: ${speed}ms")
            nodeId?.let { nodeIdValue->
                MmkvDataManager.getEncryptedStore().putInt("FASTEST_NODE_ID", nodeIdValue)
            }
            it.lineNodeData.nodeData?.let { nodeDataValue->
                MmkvDataManager.getEncryptedStore().putString("FASTEST_NODE_DATA", nodeDataValue)
            }
            val cacheTime = System.currentTimeMillis()
            // Wall-clock milliseconds, compared against System.currentTimeMillis when the cache is
            // checked.
            MmkvDataManager.getEncryptedStore().putLong("FASTEST_NODE_CACHE_TIME", cacheTime)
            // 缓存有效期：3天
            MmkvDataManager.getEncryptedStore().putLong("FASTEST_NODE_CACHE_DURATION", 259200000L)
        }
        return fastestResult?.lineNodeData
    }

    /**
     * Public stop signal shared by the flow, performSpeedTest and selectFastestLine.
     */
    fun shouldContinueSpeedTest(): Boolean =
        isSpeedTestRunning.get()

    /**
     * Launches a loop that posts the current percentage on Main once per interval while the flag
     * is set, logging only values that have changed.
     */
    private fun startProgressReminder(
        scope: CoroutineScope,
        callback: SpeedTestCallback
    ) {
        progressReminderJob =
            scope.launch(Dispatchers.IO) {
            var lastReportedProgress = -1
            try {
                while (isSpeedTestRunning.get() && isActive) {
                    val currentProgress = currentSpeedTestProgressPercent()
                    // Checked again after reading, so a stop that lands between the loop test and
                    // the post skips the callback.
                    if (isSpeedTestRunning.get() && isActive) {
                        if (currentProgress != lastReportedProgress) {
                            LogUtils.i("SpeedTestManager: 进度提醒 - $currentProgress%")
                            lastReportedProgress = currentProgress
                        }
                        withContext(Dispatchers.Main) {
                            callback.onSpeedTestProgress(currentProgress)
                        }
                    }
                    delay(SPEED_TEST_PROGRESS_INTERVAL_MS)
                }
            } catch (e: Exception) {
                // Cancellation is the normal way this loop ends and is not logged.
                if (e !is kotlinx.coroutines.CancellationException) {
                    LogUtils.w("SpeedTestManager: 进度提醒任务异常: ${e.message}", null)
                }
            }
        }
    }

    /**
     * Truncates toward zero, so 2 of 3 completed gives 66, and the result never exceeds 100.
     */
    private fun updateSpeedTestProgress(total: Int, completed: Int) {
        val percent = if (total <= 0) {
            0
        } else {
            ((completed.toDouble() / total.toDouble()) * 100.0).toInt().coerceAtMost(100)
        }
        speedTestProgressPercent.set(percent)
    }

    fun getSpeedTestProgressPercent(): Int = speedTestProgressPercent.get()

    fun isSpeedTestRunning(): Boolean = isSpeedTestRunning.get()
    
    
    /**
     * 执行完整的速度测试流程（异步，支持进度回调和完成回调）
     * 用于比较所有链接速度并选择最快线路
     * 
     * 测速流程：
     * 1. 解析可用线路（enable=1）
     * 2. 并发获取节点信息（getNodeInfoGlobally，最大并发3个）
     * 3. 调用V2RayPoint处理线路数据（processLineDataList）
     * 4. 测速所有线路
     * 5. 选择最快线路并保存到MmkvDataManager
     * 
     * 测速操作在后台线程执行，通过回调通知结果
     * 
     * @param context Android上下文
     * @param callback 测速回调接口，支持开始、进度、完成和失败回调
     */
    fun performSpeedTestFlow(context: Context, callback: SpeedTestCallback) {
        // 首先检查是否有有效的缓存数据
        val currentTime = System.currentTimeMillis()
        // The cache is valid when it has been saved at least once (cacheTime > 0) and is younger
        // than the stored duration, which falls back to 3 days. For example, a node saved 1 day
        // ago is reused.
        val encryptedStore = MmkvDataManager.getEncryptedStore()
        
        val cacheTime = encryptedStore.getLong("FASTEST_NODE_CACHE_TIME", 0L)
        // A saved time in the future gives a negative age, which still passes the validity check.
        val currentCacheDuration = currentTime - cacheTime
        val cacheDuration = encryptedStore.getLong("FASTEST_NODE_CACHE_DURATION", 0L)
        // 未保存有效期时默认 3 天
        val defaultCacheDuration = if (cacheDuration > 0) cacheDuration else 259200000L
        
        // 如果缓存数据在有效期内，直接返回缓存的最快节点
        if (currentCacheDuration < defaultCacheDuration && cacheTime > 0) {
            // Both a positive ID and non-empty data are required; otherwise a new test runs even
            // within the validity window.
            val cachedNodeId = encryptedStore.getInt("FASTEST_NODE_ID", 0)
            val cachedNodeData = encryptedStore.getString("FASTEST_NODE_DATA", "")
            
            if (cachedNodeId > 0 && cachedNodeData.isNotEmpty()) {
                LogUtils.i("SpeedTestManager: 使用缓存的最快节点 - NodeID: $cachedNodeId, 缓存年龄: ${currentCacheDuration / (1000 * 60 * 60 * 24)}天")
                
                // 创建LineNodeData并返回
                val lineNodeData = LineNodeData(
                    lineId = "-1", // 缓存时不知道具体的lineId
                    nodeId = cachedNodeId,
                    nodeData = cachedNodeData,
                    isSuccess = true
                )
                
                // Called synchronously on the caller's thread, without onSpeedTestStart or
                // progress callbacks, and with lineId "-1".
                callback.onSpeedTestComplete(lineNodeData)
                return
            }
        }
        
        LogUtils.i("SpeedTestManager: 缓存已过期或无效，开始新的测速流程 - 缓存年龄: ${currentCacheDuration / (1000 * 60 * 60 * 24)}天")
        
        // 从 MmkvDataManager 获取线路信息
        val lineInfoResult = MmkvDataManager.getLineInfoResult()
        // With no stored line info, failure is reported synchronously on the caller's thread.
        if (lineInfoResult == null) {
            LogUtils.e("SpeedTestManager: 无法获取线路列表", null)
            progressReminderJob?.cancel()
            progressReminderJob = null
            callback.onSpeedTestFailed("无法获取线路列表")
            return
        }

        // 处理可用线路并开始测速
        val started = processAvailableLinesForSpeedTest(lineInfoResult, callback)
        // false with the flag still set means another test is running, so no callback is sent
        // here; false with the flag cleared means no enabled lines were found.
        if (!started && !isSpeedTestRunning.get()) {
            LogUtils.e("SpeedTestManager: 测速未启动，可能没有可用线路", null)
            progressReminderJob?.cancel()
            progressReminderJob = null
            callback.onSpeedTestFailed("没有可用线路")
        }
    }

    /**
     * 停止正在运行的测速任务。
     */
    fun stopSpeedTestIfRunning() {
        // Does nothing when the flag is clear and no job is active.
        if (!isSpeedTestRunning.get() && speedTestJob?.isActive != true) {
            return
        }

        // Asks V2RayPoint to stop measuring before the job is cancelled. The stopped job's finally
        // block no longer matches speedTestJob, so it leaves the state alone, and no callback is
        // sent.
        YunbaoServiceManager.getV2RayPoint()?.cancelBatchMeasureDelay()
        speedTestJob?.cancel()
        speedTestJob = null
        progressReminderJob?.cancel()
        progressReminderJob = null
        // Resets progress so getSpeedTestProgressPercent reads 0 and late increments are ignored.
        resetSpeedTestProgress()
        isSpeedTestRunning.set(false)
    }
    
}
