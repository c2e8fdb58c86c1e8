/*
 * Fetches node details for one line from the server. Common parameters plus line_id are signed and
 * sent, and the response is decrypted with the same nValue and parsed with Gson. A result is
 * returned only when the code is 200; every other outcome becomes null.
 */
package com.belvafen.yfbpd.util

import com.google.gson.Gson
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.model.NodeInfo
import com.belvafen.yfbpd.network.ApiProvider

/**
 * 全局获取单条线路节点信息的函数
 */
suspend fun fetchNodeInfoGlobally(lineId: String): NodeInfo.Result? {
    return try {
        val app = YunbaoApplication.application
        val args = RequestHelper.buildCommonParams(app.applicationContext).apply {
            set("line_id", lineId)
        }
        val signed = RequestHelper.buildSignedRequest(args)
        val responseBody = ApiProvider.execute(ApiProvider.api.getNodes(signed.nValue, signed.body))
        // decryptResponse gets the nValue produced when this request was signed, so both steps
        // must use the same signed object.
        val jsonStr = RequestHelper.decryptResponse(responseBody.bytes(), signed.nValue)
        LogUtils.info("SpeedTestManager: 全局获取节点信息响应 for lineId $lineId: $jsonStr")
        val nodeInfo = Gson().fromJson(jsonStr, NodeInfo::class.java)
        if (nodeInfo.code == 200) {
            nodeInfo.result
        } else {
            LogUtils.warn("SpeedTestManager: 全局获取节点信息失败 - code: ${nodeInfo.code}, message: ${nodeInfo.message}")
            // This code only adds an extra warning; the function still returns null, as for any
            // other non-200 code.
            if (nodeInfo.code == 6666) {
                LogUtils.warn("SpeedTestManager: 用户被踢出，跳过当前线路: $lineId")
            }
            null
        }
    } catch (e: Exception) {
        LogUtils.error("SpeedTestManager: 全局获取节点信息异常 for lineId $lineId: ${e.message}")
        null
    }
}
