/*
 * Asks the manager for one line's node info and turns the outcome into a copy of the line record.
 * A NodeInfo.Result fills in nodeId and nodeData and sets isSuccess true; every other outcome is
 * logged at the matching level.
 */
package com.belvafen.yfbpd.util

import com.belvafen.yfbpd.model.NodeInfo
import com.belvafen.yfbpd.util.SpeedTestManager.LineNodeData
import java.util.concurrent.CancellationException

/**
 * Never throws except on cancellation: any other exception, or a result that is not
 * NodeInfo.Result, returns a copy of lineData with isSuccess false.
 */
suspend fun fetchNodeInfoWithLogging(
    manager: SpeedTestManager,
    lineData: LineNodeData
): LineNodeData {
    return try {
        val nodeInfoResult = manager.getNodeInfoGlobally(lineData.lineId)

        when (nodeInfoResult) {
            is NodeInfo.Result -> {
                LogUtils.info(
                    "SpeedTestManager: 线路 ${lineData.lineId} 后台获取节点信息成功"
                )

                // The return exits the function from inside try, so the value of the when
                // expression itself is never used.
                return lineData.copy(
                    nodeId = nodeInfoResult.nodeid,
                    nodeData = nodeInfoResult.nodedata,
                    isSuccess = true
                )
            }

            else -> {
                LogUtils.warn(
                    "SpeedTestManager: 线路 ${lineData.lineId} 后台获取节点信息失败",
                    null
                )

                return lineData.copy(isSuccess = false)
            }
        }
    } catch (e: CancellationException) {
        LogUtils.warn(
            "SpeedTestManager: 线路 ${lineData.lineId} 获取节点信息被取消: ${e.message}",
            null
        )
        throw e
    } catch (e: Exception) {
        LogUtils.error(
            "SpeedTestManager: 线路 ${lineData.lineId} 后台获取节点信息异常: ${e.message}",
            null
        )

        return lineData.copy(isSuccess = false)
    }
}
