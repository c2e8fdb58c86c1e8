/*
 * Fetches product information with one signed request, decrypts the reply using the nValue from
 * that signing, parses it with Gson into ProductInfo, and returns the outcome as LiveData of a
 * Result on Dispatchers.IO.
 */
package com.belvafen.yfbpd.repository

import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.belvafen.yfbpd.exception.BusinessException
import com.belvafen.yfbpd.model.ProductInfo
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.RequestHelper
import kotlinx.coroutines.Dispatchers

/**
 * 产品信息相关 Repository
 */
object ProductRepository {

    /**
     * The parameter map has Any values, unlike the String-valued maps in the other repositories,
     * and it is handed to buildSignedRequest unchanged.
     */
    fun getProductInfo(parameters: Map<String, Any>, loading: RequestHelper.LoadingHandler?): LiveData<Result<ProductInfo?>> =
        RequestHelper.fire(Dispatchers.IO, loading) {
            LogUtils.info("getProductInfo request :$parameters")
            val signed = RequestHelper.buildSignedRequest(parameters)
            val responseBody = ApiProvider.execute(ApiProvider.api.getProducts(signed.nValue, signed.body))
            val decrypted = RequestHelper.decryptResponse(responseBody.bytes(), signed.nValue)
            LogUtils.info("getProductInfo response :$decrypted")
            val data = Gson().fromJson(decrypted, ProductInfo::class.java)
            // Only code 200 succeeds. Any other code, such as 404, is logged and returned as a
            // failure with the server's message.
            if (data.code == 200) Result.success(data)
            else {
                LogUtils.error("response code: ${data.code} message: ${data.message}", null)
                Result.failure(BusinessException(data.message))
            }
        }
}
