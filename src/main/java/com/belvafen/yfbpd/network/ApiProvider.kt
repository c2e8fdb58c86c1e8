package com.belvafen.yfbpd.network

import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.exception.ClientException
import com.belvafen.yfbpd.exception.ServerException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import unnamed.ApiUrlFallback
import java.io.IOException

/**
 * Holds the Retrofit ApiService and sends every call through the base-URL failover: the active
 * URLs (from getsys), then the fixed fallback, then the backup URLs. When every URL failed, the
 * next call tries them in the order ApiUrlFallback rebuilds, and the error it picks is thrown:
 * ClientException for a transport failure, ServerException for a non-2xx reply.
 */
object ApiProvider {

    /**
     * Setting that points the API at another server, e.g. -Dyfbpd.api.base_url=http://127.0.0.1:8080
     * in a run or test. When it is given it is the only active URL and the fixed fallback is never
     * tried (see ApiUrlFallback), so such a run reaches no address the code names.
     */
    val baseUrlSetting: String? = System.getProperty("yfbpd.api.base_url")

    val lock = Any()

    /** URLs that failed since the candidate order was last rebuilt; guarded by [lock]. */
    val failedUrls = mutableListOf<String>()

    @Volatile
    var lastError: Exception? = null

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Base URL the current thread's request is sent to; read by the base-URL interceptor. */
    val currentBaseUrl = ThreadLocal<String>()

    private var activeUrls: List<String> = listOfNotNull(baseUrlSetting)

    /** The online domains of getbackup (asked beside getsys), tried after the active and fixed URLs. */
    private var backupUrls = emptyList<String>()

    private var urlOrder: List<String> = buildOrder()

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val base = currentBaseUrl.get()!!.toHttpUrl()
            val url = chain.request().url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }
        .addInterceptor(CommonQueryInterceptor(YunbaoApplication.application))
        .build()

    // The host of this base URL is never contacted: the interceptor above puts the URL being tried
    // in its place. ApiService paths start with "/", so only scheme, host and port are taken.
    val api: ApiService = Retrofit.Builder()
        .baseUrl("http://localhost/")
        .client(client)
        .build()
        .create(ApiService::class.java)

    suspend fun execute(call: Call<ResponseBody>): ResponseBody = withContext(Dispatchers.IO) {
        val urls = synchronized(lock) { urlOrder }
        tryUrls(call, urls)?.let { return@withContext it }
        // The API can't be reached (no URL answered at all): the URLs are tried once more inside a
        // short emergency VPN session. A call that joined a recovery another call started shares its
        // result but not its try: while a recovery succeeds without this call's try, it asks again.
        var recovered: ResponseBody? = null
        if (lastError is ClientException) {
            while (EmergencyVpnRecoveryCoordinator.recover(urls) { tryUrls(call, urls)?.also { body -> recovered = body } != null }) {
                recovered?.let { return@withContext it }
            }
        }
        // Every URL failed: the next call tries them in the rebuilt order.
        synchronized(lock) {
            urlOrder = ApiUrlFallback(activeUrls, backupUrls, 0).invoke() as List<String>
        }
        throw ApiUrlFallback(activeUrls, backupUrls, 1).invoke() as Exception
    }

    /** The first successful reply of the urls, tried in order; null when every one failed. */
    private fun tryUrls(call: Call<ResponseBody>, urls: List<String>): ResponseBody? {
        for (url in urls) {
            currentBaseUrl.set(url)
            try {
                val response = call.clone().execute()
                if (response.isSuccessful) return response.body()!!
                response.errorBody()?.close()
                lastError = ServerException("HTTP ${response.code()} from $url")
            } catch (e: IOException) {
                lastError = ClientException(e.message, e)
            } finally {
                currentBaseUrl.remove()
            }
            synchronized(lock) { failedUrls.add(url) }
        }
        return null
    }

    /** The server list replaces the active URLs in the order returned. */
    fun setActiveUrls(urls: List<String>) = synchronized(lock) {
        activeUrls = urls
        urlOrder = buildOrder()
    }

    /** The getbackup list replaces the backup URLs in the order returned. */
    fun setBackupUrls(urls: List<String>) = synchronized(lock) {
        backupUrls = urls
        urlOrder = buildOrder()
    }

    /** Starts over from the current lists: failures are forgotten, the plain order comes back. */
    fun resetActiveUrls() = synchronized(lock) {
        failedUrls.clear()
        urlOrder = buildOrder()
    }

    private fun buildOrder(): List<String> =
        (activeUrls + (if (baseUrlSetting == null) listOf(ApiUrlFallback.FIXED_URL) else emptyList()) + backupUrls).distinct()
}
