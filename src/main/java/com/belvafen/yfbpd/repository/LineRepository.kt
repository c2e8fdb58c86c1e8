/*
 * Three server lookups, for lines, user information and nodes, each run inside RequestHelper.fire
 * on the IO dispatcher and follow identical steps. They log the parameters, build a signed
 * request, execute the matching ApiService call, read the whole reply and decrypt it with that
 * request's nValue, then parse it with Gson and map the code field to a Result. They differ only
 * in endpoint and model class, so a change to the shared steps has to be made in each of the three
 * methods.
 */
package com.belvafen.yfbpd.repository

import com.google.gson.Gson
import com.belvafen.yfbpd.exception.BusinessException
import com.belvafen.yfbpd.exception.BusinessKickedException
import com.belvafen.yfbpd.model.LineInfo
import com.belvafen.yfbpd.model.MemberInfo
import com.belvafen.yfbpd.model.NodeInfo
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.RequestHelper
import kotlinx.coroutines.Dispatchers

abstract class LineRepository {
    companion object {

        /**
         * 获取线路信息
         */
        fun getLineInfo(
            parameters: Map<String, String>,
            loadingHandler: RequestHelper.LoadingHandler?
        ) = RequestHelper.fire(Dispatchers.IO, loadingHandler = loadingHandler) {
            LogUtils.info("getLineInfo request :$parameters")
            // One signed request supplies both the query value and the body, and its nValue is
            // used again to decrypt the reply.
            val requestData = RequestHelper.buildSignedRequest(parameters)
            val responseBody = ApiProvider.execute(
                ApiProvider.api.getLines(
                    requestData.nValue,
                    requestData.body
                )
            )
            // bytes() reads the entire response body into memory and can be consumed only once.
            val response = RequestHelper.decryptResponse(
                responseBody.bytes(),
                requestData.nValue
            )
            LogUtils.info("getLineInfo response :$response")
            // Parsing runs before the code check, so even an error reply must be valid JSON or
            // fromJson throws before any code is read.
            val lineInfo = Gson().fromJson(response, LineInfo::class.java)
            // For example, code 200 gives Result.success(lineInfo), 6666 gives a
            // BusinessKickedException, and 500 gives a BusinessException carrying
            // lineInfo.message.
            when (lineInfo.code) {
                200 -> Result.success(lineInfo)
                6666 -> {
                    LogUtils.error("response code: ${lineInfo.code} message: ${lineInfo.message}")
                    Result.failure(BusinessKickedException(lineInfo.message))
                }

                else -> {
                    // Failures are logged before they are returned, so they reach the log even if
                    // the caller ignores the Result.
                    LogUtils.error("response code: ${lineInfo.code} message: ${lineInfo.message}")
                    Result.failure(BusinessException(lineInfo.message))
                }
            }
        }

        /**
         * 获取会员信息
         */
        fun getMemberInfo(
            parameters: Map<String, String>,
            loadingHandler: RequestHelper.LoadingHandler?
        ) = RequestHelper.fire(Dispatchers.IO, loadingHandler = loadingHandler) {
            LogUtils.info("getMemberInfo request :$parameters")
            val requestData = RequestHelper.buildSignedRequest(parameters)
            // Member data comes from the getuserinfo endpoint, and the reply is read as
            // MemberInfo.
            val responseBody = ApiProvider.execute(
                ApiProvider.api.getUserInfo(
                    requestData.nValue,
                    requestData.body
                )
            )
            val response = RequestHelper.decryptResponse(
                responseBody.bytes(),
                requestData.nValue
            )
            LogUtils.info("getMemberInfo response :$response")
            val memberInfo = Gson().fromJson(response, MemberInfo::class.java)
            // Uses the same code mapping as getLineInfo: 200 succeeds, 6666 fails with
            // BusinessKickedException and any other code fails with BusinessException.
            when (memberInfo.code) {
                200 -> Result.success(memberInfo)
                6666 -> {
                    LogUtils.error("response code: ${memberInfo.code} message: ${memberInfo.message}")
                    Result.failure(BusinessKickedException(memberInfo.message))
                }

                else -> {
                    LogUtils.error("response code: ${memberInfo.code} message: ${memberInfo.message}")
                    Result.failure(BusinessException(memberInfo.message))
                }
            }
        }

        /**
         * 获取节点信息列表
         */
        fun getNodeInfo(
            parameters: Map<String, String>,
            loadingHandler: RequestHelper.LoadingHandler?
        ) = RequestHelper.fire(Dispatchers.IO, loadingHandler = loadingHandler) {
            LogUtils.info("getNodeInfo request :$parameters")
            val requestData = RequestHelper.buildSignedRequest(parameters)
            // Node data comes from the getnodes endpoint; a failure inside execute propagates out
            // of this block rather than becoming a Result here.
            val responseBody = ApiProvider.execute(
                ApiProvider.api.getNodes(
                    requestData.nValue,
                    requestData.body
                )
            )
            val response = RequestHelper.decryptResponse(
                responseBody.bytes(),
                requestData.nValue
            )
            LogUtils.info("getNodeInfo response :$response")
            val nodeInfo = Gson().fromJson(response, NodeInfo::class.java)
            // Uses the same code mapping as the other two lookups, and the server message becomes
            // the exception message in both failure branches.
            when (nodeInfo.code) {
                200 -> Result.success(nodeInfo)
                6666 -> {
                    LogUtils.error("response code: ${nodeInfo.code} message: ${nodeInfo.message}")
                    Result.failure(BusinessKickedException(nodeInfo.message))
                }

                else -> {
                    LogUtils.error("response code: ${nodeInfo.code} message: ${nodeInfo.message}")
                    Result.failure(BusinessException(nodeInfo.message))
                }
            }
        }
    }
}
