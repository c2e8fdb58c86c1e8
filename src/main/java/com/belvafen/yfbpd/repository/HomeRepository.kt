/*
 * Fetches the system configuration inside RequestHelper.fire on the IO dispatcher. It builds a
 * signed request, executes getsys, decrypts the reply bytes with the same nValue, parses them with
 * Gson into SystemConf and maps the code field to a Result. Code 200 returns the config, 6666
 * fails with BusinessKickedException and any other code fails with BusinessException carrying the
 * server message.
 */
package com.belvafen.yfbpd.repository

import com.google.gson.Gson
import com.belvafen.yfbpd.exception.BusinessException
import com.belvafen.yfbpd.exception.BusinessKickedException
import com.belvafen.yfbpd.model.SystemConf
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.RequestHelper
import kotlinx.coroutines.Dispatchers

abstract class HomeRepository {
    companion object {
        /**
         * 获取系统配置
         */
        fun getSystemConf(
            parameters: Map<String, Any>,
            loadingHandler: RequestHelper.LoadingHandler?
        ) = RequestHelper.fire(Dispatchers.IO, loadingHandler = loadingHandler) {
            LogUtils.info("getSystemConf request :$parameters")
            // The nValue from this request data is passed to decryptResponse below, so the request
            // and its decryption must use the same instance.
            val requestData = RequestHelper.buildSignedRequest(parameters)
            val responseBody = ApiProvider.execute(
                ApiProvider.api.getSystemConfig(
                    requestData.nValue,
                    requestData.body
                )
            )
            val response = RequestHelper.decryptResponse(
                responseBody.bytes(),
                requestData.nValue
            )
            LogUtils.info("getSystemConf response :$response")
            // Malformed JSON makes fromJson throw here; nothing in this block catches it.
            val systemConf = Gson().fromJson(response, SystemConf::class.java)
            when (systemConf.code) {
                200 -> {
                    // The backup config is asked beside getsys: its online domains become the
                    // backup URLs, tried after the active and fixed ones. Its failure leaves getsys
                    // answered.
                    runCatching {
                        // A second signed request is built rather than reusing the first request's
                        // nValue and body.
                        val backupRequest = RequestHelper.buildSignedRequest(parameters)
                        val backupBody = ApiProvider.execute(ApiProvider.api.getBackupConfig(backupRequest.nValue, backupRequest.body))
                        val backup = RequestHelper.decryptResponse(backupBody.bytes(), backupRequest.nValue)
                        // If any step throws, including a missing result or onlineDomain,
                        // runCatching absorbs the exception and setBackupUrls is not called.
                        ApiProvider.setBackupUrls(Gson().fromJson(backup, SystemConf::class.java).result.onlineDomain.map { it.domain })
                    }
                    Result.success(systemConf)
                }
                // 6666 is kept apart from other codes so that callers can recognise this case by
                // its exception type.
                6666 -> {
                    LogUtils.error("response code: ${systemConf.code} message: ${systemConf.message}")
                    Result.failure(BusinessKickedException(systemConf.message))
                }

                else -> {
                    LogUtils.error("response code: ${systemConf.code} message: ${systemConf.message}")
                    Result.failure(BusinessException(systemConf.message))
                }
            }
        }
    }
}
