/*
 * Builds what is needed once every API URL has failed: kind 0 returns a new ordered list of URLs
 * to try, and any other kind returns the error to report. invoke returns Any?, so each caller must
 * cast the result to match the kind it built this with. The list step also empties
 * ApiProvider.failedUrls.
 */
package unnamed

import com.belvafen.yfbpd.exception.ServerException
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.util.LogUtils

class ApiUrlFallback(
    private val activeUrls: List<String>,
    private val backupUrls: List<String>,
    private val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        0 -> { // every URL failed: rebuild the candidate order
            LogUtils.error("ApiProvider all URLs failed (activeUrls: ${activeUrls.size}, fixed: 1, backupUrls: ${backupUrls.size})", null)
            // The copy and the clear happen under ApiProvider.lock, so a URL added by code holding
            // the same lock cannot slip in between them and be lost.
            val failed = synchronized(ApiProvider.lock) {
                val failedCopy = ApiProvider.failedUrls.toList()
                ApiProvider.failedUrls.clear()
                failedCopy
            }
            // A run or test that sets ApiProvider.baseUrlSetting never tries the fixed URL.
            val fixedUrls = if (ApiProvider.baseUrlSetting == null) listOf(FIXED_URL) else emptyList()
            val freshOrder = (activeUrls + fixedUrls + backupUrls).let { list ->
                val failSet = failed.toSet()
                list.filter { it in failSet } + list
            }
            (freshOrder + failed).distinct()
        }

        else -> { // error to report once every URL failed
            // A stored error is preferred; the new exception only covers the case where none was
            // recorded.
            ApiProvider.lastError
                ?: ServerException(
                    "All URLs failed - activeUrls: ${activeUrls.size}, fixed: 1, backupUrls: ${backupUrls.size}"
                )
        }
    }

    companion object {
        const val FIXED_URL = "https://api.fallback.example:23518"
    }
}
