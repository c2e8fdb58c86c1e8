package com.belvafen.yfbpd.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.google.gson.Gson
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.common.LoadingDialogManager
import com.belvafen.yfbpd.exception.ClientException
import com.belvafen.yfbpd.exception.ServerException
import com.belvafen.yfbpd.model.RequestData
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import unnamed.ErrorLogger
import unnamed.InternalUtils

object RequestHelper {

    /**
     * Marker for objects that can show a loading state while a request runs
     */
    interface LoadingHandler

    /**
     * Generic request method using LiveData for immediate response
     * 
     * @param coroutineContext Coroutine context (Dispatchers.IO, Dispatchers.Default, etc.)
     * @param loadingHandler Optional loading handler (a BaseActivity) for showing/hiding loading state
     * @param block Suspend function that returns Result<T>
     * @return LiveData<Result<T>> for immediate response handling
     */
    fun <T> fire(
        coroutineContext: CoroutineContext,
        loadingHandler: LoadingHandler?,
        block: suspend () -> Result<T>
    ): LiveData<Result<T>> = liveData(coroutineContext) {
        withContext(Dispatchers.Main) {
            if (loadingHandler != null) {
                (loadingHandler as BaseActivity).showLoadingDialog()
            }
        }

        val result = try {
            block()
        } catch (e: Exception) {
            // Handle specific exception types
            val errorMessage = when (e) {
                is ClientException -> YunbaoApplication.application.getString(R.string.error_network)
                is ServerException -> YunbaoApplication.application.getString(R.string.error_server)
                else -> e.message ?: YunbaoApplication.application.getString(R.string.unknown_error)
            }
            Result.failure(Exception(errorMessage))
        }
        try {
            // Hide loading dialog on main thread only if loading handler exists, even when the
            // request was cancelled
            withContext(NonCancellable + Dispatchers.Main) {
                if (loadingHandler != null) {
                    LoadingDialogManager.dismiss()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logError("RequestHelper: Error hiding loading dialog - ", e.message, null)
        }
        emit(result)
    }

    /**
     * Build the common request parameters
     */
    fun buildCommonParams(context: android.content.Context): LinkedHashMap<String, String> {
        return linkedMapOf(
            "uuid" to (MmkvDataManager.getClientId() ?: ""),
            "code" to (MmkvDataManager.getShareCode() ?: ""),
            "recomm_code" to (MmkvDataManager.getRecommendCode() ?: ""),
            "token" to (MmkvDataManager.getUserToken() ?: ""),
            "version" to Utils.getAppVersionName(context),
            "package_name" to context.packageName,
            "platform" to "android",
            "install_time" to TimeUtils.formatDate(MmkvDataManager.getInstallTime()!!, TimeUtils.fullDateTimeFormat),
            "has_ap" to (Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")).resolveActivity(context.packageManager) != null).toString(),
            "has_wp" to (Intent(Intent.ACTION_VIEW, Uri.parse("weixin://")).resolveActivity(context.packageManager) != null).toString(),
            "device_abi" to (Build.SUPPORTED_ABIS.firstOrNull() ?: "Unknown"),
            "device_brand" to InternalUtils.concatThree(Build.BRAND, ":", Build.VERSION.RELEASE),
            "from_china" to ChinaUserDetector.isChinaUser(context).toString(),
            "request_time" to System.currentTimeMillis().toString(),
            "protocols" to "1",
            "language" to Locale.getDefault().language
        )
    }

    /**
     * Sign the parameters, then encrypt them as JSON with a random
     * 16-character nonce that is returned alongside the request body
     */
    fun buildSignedRequest(parameters: Map<String, Any>): RequestData {

        // Signature: MD5 over the key-sorted "keyvalue" pairs followed by the signing secret
        val canonicalString = parameters.toList()
            .sortedBy { (key, _) -> key }
            .joinToString("") { (key, value) -> "$key$value" } + "SIGN_SECRET_PLACEHOLDER"
        val sign = Utils.md5(canonicalString)
        // "sign" goes last, onto a copy: callers hand in read-only maps.
        val signedParameters = parameters + ("sign" to sign)

        val characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = java.security.SecureRandom()
        val nValue = (1..16).map { characters[random.nextInt(characters.length)] }.joinToString("")
        val nonce = nValue.toByteArray(Charsets.UTF_8)

        val jsonString = Gson().toJson(signedParameters)
        val plaintext = jsonString.toByteArray(Charsets.UTF_8)

        val ciphertext = ByteArray(plaintext.size)
        SecurityUtils.encryptAESWhiteboxCTR(nonce, plaintext, plaintext.size, ciphertext)

        val requestBodyRaw = ciphertext.toRequestBody("application/octet-stream".toMediaType())

        return RequestData(nValue, requestBodyRaw)
    }

    /**
     * Decrypt response from backend using white-box AES (inverse of request encryption)
     * @param responseBody The encrypted response data from backend
     * @param nValue The n value used in the request (16 random alphanumeric characters)
     * @return The decrypted JSON response string
     */
    fun decryptResponse(responseBody: ByteArray, nValue: String): String {
        val nonce = nValue.toByteArray(Charsets.UTF_8)

        val decryptedBytes = ByteArray(responseBody.size)
        SecurityUtils.decryptAESWhiteboxCTR(nonce, responseBody, responseBody.size, decryptedBytes)

        return String(decryptedBytes, Charsets.UTF_8)
    }
}
