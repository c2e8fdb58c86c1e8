package com.belvafen.yfbpd.util

import com.google.gson.Gson
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Targets and domain lists of the node health check (YunbaoServiceManager) and the proxy
 * whitelist rule (Utils.prependProxyRule).
 */
object NodeHealthCheckPolicy {
    val gson = Gson()

    /**
     * With the API base-URL setting (yfbpd.api.base_url, see ApiProvider.baseUrlSetting; 127.0.0.1
     * in runs and tests) the fallback target is that server's /generate_204 instead of the address
     * the code names. Read on each check.
     */
    val fallbackUrlSetting: String?
        get() = System.getProperty("yfbpd.api.base_url")?.let { "${it.trimEnd('/')}/generate_204" }

    enum class HealthCheckTargetType {
        /** 2xx with a body containing "OK". */
        SERVER_OK_BODY,

        /** Exactly 204. */
        HTTP_204
    }

    data class HealthCheckTarget(val url: String, val type: HealthCheckTargetType)

    /** Keeps the trimmed entries that are http(s) URLs, each once, in order. */
    fun filterDomains(domains: List<String>): List<String> =
        domains.map(String::trim).filter { it.toHttpUrlOrNull() != null }.distinct()

    /** The base URLs to put the check path after: the kept domains without a trailing slash. */
    fun buildBaseUrls(domains: List<String>): List<String> =
        filterDomains(domains).map { it.trimEnd('/') }.distinct()

    /** The trimmed, non-blank hosts, each once, in order. */
    fun resolveProxyDomains(domains: List<String>): List<String> =
        domains.map(String::trim).filter(String::isNotEmpty).distinct()

    /**
     * Checks the prioritized targets and the fallback together; true on the first success, false
     * when every check failed.
     */
    suspend fun checkAnyTarget(
        prioritizedTargets: List<HealthCheckTarget>,
        fallbackTarget: HealthCheckTarget,
        check: suspend (HealthCheckTarget) -> Boolean
    ): Boolean = coroutineScope {
        hasAnySuccessfulTarget((prioritizedTargets + fallbackTarget).distinct(), check)
    }
}
