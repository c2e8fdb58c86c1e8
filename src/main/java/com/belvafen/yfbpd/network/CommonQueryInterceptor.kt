/*
 * An OkHttp interceptor that adds a fixed set of client, session and device query parameters to
 * each outgoing request, then passes the rebuilt request down the chain. Stored values are read
 * from MmkvDataManager on every call, so a changed token, route mode or node is seen by the next
 * request without rebuilding the client.
 */
package com.belvafen.yfbpd.network

import android.os.Build
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.util.TimeUtils
import com.belvafen.yfbpd.util.Utils
import okhttp3.Interceptor
import okhttp3.Response

class CommonQueryInterceptor(
    private val application: YunbaoApplication
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // addQueryParameter appends rather than replaces, so a name already present in the request
        // URL would be sent twice.
        val urlBuilder = originalRequest.url.newBuilder()

        // A missing stored value is sent as an empty parameter rather than omitted, so the server
        // always receives each of these keys.
        urlBuilder.addQueryParameter("uuid", MmkvDataManager.clientId ?: "")
        urlBuilder.addQueryParameter("code", MmkvDataManager.shareCode ?: "")
        urlBuilder.addQueryParameter("recomm_code", MmkvDataManager.recommendCode ?: "")
        urlBuilder.addQueryParameter("token", MmkvDataManager.userToken ?: "")
        urlBuilder.addQueryParameter("version", Utils.getAppVersionName(application))
        urlBuilder.addQueryParameter("package_name", application.packageName)
        urlBuilder.addQueryParameter("platform", "android")
        urlBuilder.addQueryParameter("install_time", MmkvDataManager.installTime?.let {
            TimeUtils.formatDate(it, TimeUtils.fullDateTimeFormat)
        } ?: "")
        // Current epoch milliseconds, so two otherwise identical requests still differ in this
        // parameter.
        urlBuilder.addQueryParameter("quest_time", System.currentTimeMillis().toString())
        urlBuilder.addQueryParameter("device_brand", "${Build.BRAND}:${Build.VERSION.RELEASE}")
        urlBuilder.addQueryParameter("protocol", "1")
        urlBuilder.addQueryParameter("route_mode", MmkvDataManager.routeMode.toString())
        // When no node id has been saved, decodeInt returns its default of 0.
        urlBuilder.addQueryParameter("node_id", MmkvDataManager.primaryMmkv?.decodeInt("SELECTED_NODE_ID", 0).toString())

        val newUrl = urlBuilder.build()

        // Only the URL is swapped; the method, headers and body of the original request are
        // carried over by newBuilder().
        return chain.proceed(originalRequest.newBuilder().url(newUrl).build())
    }
}
