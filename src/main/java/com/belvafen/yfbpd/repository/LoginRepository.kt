/*
 * Runs the login, signup and account-deletion calls, and each one returns LiveData of a Result
 * built by RequestHelper.fire on Dispatchers.IO. All three follow the same steps: log the
 * parameters, sign them with RequestHelper, send the signed body and its nValue through
 * ApiProvider, decrypt the raw response bytes with that same nValue, and parse the JSON with a new
 * Gson. A response code of 200 becomes a success holding the parsed object, and any other code
 * becomes a failure. The object keeps no state between calls.
 */
package com.belvafen.yfbpd.repository

import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.belvafen.yfbpd.exception.BusinessException
import com.belvafen.yfbpd.model.LoginUser
import com.belvafen.yfbpd.model.NoResult
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.RequestHelper
import kotlinx.coroutines.Dispatchers

/**
 * 登录相关 Repository
 */
object LoginRepository {

    fun doLogin(parameters: Map<String, String>, loading: RequestHelper.LoadingHandler): LiveData<Result<LoginUser?>> =
        RequestHelper.fire(Dispatchers.IO, loading) {
            LogUtils.info("doLogin request :$parameters")
            // One signed result supplies both the nValue sent with the login call and the nValue
            // used to decrypt its reply, so the reply is decoded with values from this same
            // request.
            val signed = RequestHelper.buildSignedRequest(parameters)
            val responseBody = ApiProvider.execute(ApiProvider.api.login(signed.nValue, signed.body))
            // The whole body is read as bytes before decryption, and the decrypted text is what
            // gets logged and parsed.
            val decrypted = RequestHelper.decryptResponse(responseBody.bytes(), signed.nValue)
            LogUtils.info("doLogin response :$decrypted")
            val data = Gson().fromJson(decrypted, LoginUser::class.java)
            // Only code 200 counts as success. For example, a reply with code 500 skips this
            // branch, is logged as an error, and returns a failure whose BusinessException carries
            // the server's message text.
            if (data.code == 200) Result.success(data)
            else {
                LogUtils.error("response code: ${data.code} message: ${data.message}", null)
                Result.failure(BusinessException(data.message))
            }
        }

    fun doSignup(parameters: Map<String, String>, loading: RequestHelper.LoadingHandler): LiveData<Result<LoginUser?>> =
        RequestHelper.fire(Dispatchers.IO, loading) {
            LogUtils.info("doSignup request :$parameters")
            // Signup signs its parameters the same way, but sends them to the register endpoint.
            val signed = RequestHelper.buildSignedRequest(parameters)
            val responseBody = ApiProvider.execute(ApiProvider.api.register(signed.nValue, signed.body))
            val decrypted = RequestHelper.decryptResponse(responseBody.bytes(), signed.nValue)
            LogUtils.info("doSignup response :$decrypted")
            val data = Gson().fromJson(decrypted, LoginUser::class.java)
            if (data.code == 200) Result.success(data)
            else {
                LogUtils.error("response code: ${data.code} message: ${data.message}", null)
                Result.failure(BusinessException(data.message))
            }
        }

    fun doDeleteAccount(parameters: Map<String, String>, loading: RequestHelper.LoadingHandler): LiveData<Result<NoResult?>> =
        RequestHelper.fire(Dispatchers.IO, loading) {
            LogUtils.info("doDeleteAccount request :$parameters")
            val signed = RequestHelper.buildSignedRequest(parameters)
            val responseBody = ApiProvider.execute(ApiProvider.api.deleteAccount(signed.nValue, signed.body))
            val decrypted = RequestHelper.decryptResponse(responseBody.bytes(), signed.nValue)
            LogUtils.info("doDeleteAccount response :$decrypted")
            // Deletion parses the reply into NoResult rather than LoginUser, but it applies the
            // same code check.
            val data = Gson().fromJson(decrypted, NoResult::class.java)
            if (data.code == 200) Result.success(data)
            else {
                LogUtils.error("response code: ${data.code} message: ${data.message}", null)
                Result.failure(BusinessException(data.message))
            }
        }
}
