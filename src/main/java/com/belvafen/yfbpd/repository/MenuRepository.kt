/*
 * Sends the password-change and share-info requests and returns each as LiveData of a Result from
 * RequestHelper.fire on Dispatchers.IO. Each call signs its parameters, sends the body with the
 * signing nValue, decrypts the reply bytes with that nValue, and parses the result with Gson. Both
 * calls take a nullable loading handler and pass it straight to fire. A code of 200 gives a
 * success, and any other code gives a BusinessException failure.
 */
package com.belvafen.yfbpd.repository

import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.belvafen.yfbpd.exception.BusinessException
import com.belvafen.yfbpd.model.NoResult
import com.belvafen.yfbpd.model.ShareInfo
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.RequestHelper
import kotlinx.coroutines.Dispatchers

/**
 * 菜单相关 Repository：修改密码、获取分享信息
 */
object MenuRepository {

    fun doChangePwd(parameters: Map<String, String>, loading: RequestHelper.LoadingHandler?): LiveData<Result<NoResult?>> =
        RequestHelper.fire(Dispatchers.IO, loading) {
            LogUtils.info("doChangePwd request :$parameters")
            val signed = RequestHelper.buildSignedRequest(parameters)
            // changePassword receives the nValue and the signed body. The same nValue decrypts its
            // reply on the next line.
            val responseBody = ApiProvider.execute(ApiProvider.api.changePassword(signed.nValue, signed.body))
            val decrypted = RequestHelper.decryptResponse(responseBody.bytes(), signed.nValue)
            LogUtils.info("doChangePwd response :$decrypted")
            val data = Gson().fromJson(decrypted, NoResult::class.java)
            if (data.code == 200) Result.success(data)
            else {
                LogUtils.error("response code: ${data.code} message: ${data.message}", null)
                Result.failure(BusinessException(data.message))
            }
        }

    fun getShareInfo(parameters: Map<String, String>, loading: RequestHelper.LoadingHandler?): LiveData<Result<ShareInfo?>> =
        RequestHelper.fire(Dispatchers.IO, loading) {
            LogUtils.info("getShareInfo request :$parameters")
            val signed = RequestHelper.buildSignedRequest(parameters)
            // Share information comes from the getInviteDomain endpoint, and the reply is parsed
            // as ShareInfo below.
            val responseBody = ApiProvider.execute(ApiProvider.api.getInviteDomain(signed.nValue, signed.body))
            val decrypted = RequestHelper.decryptResponse(responseBody.bytes(), signed.nValue)
            LogUtils.info("getShareInfo response :$decrypted")
            val data = Gson().fromJson(decrypted, ShareInfo::class.java)
            // For example, a reply with code 400 is logged with its code and message, then
            // returned as a failure carrying that message.
            if (data.code == 200) Result.success(data)
            else {
                LogUtils.error("response code: ${data.code} message: ${data.message}", null)
                Result.failure(BusinessException(data.message))
            }
        }
}
