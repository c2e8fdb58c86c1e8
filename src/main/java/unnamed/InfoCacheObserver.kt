/*
 * Observes a stream of Kotlin Result values and, on success, writes the payload's result field
 * into the store from MmkvDataManager.getLineInfoMmkv() under a key chosen by mode; on failure it
 * prints the stack trace. Mode 0 expects LineInfo, 1 ProductInfo, and any other value ShareInfo.
 * If that store is null, nothing is written.
 */
package unnamed

import androidx.lifecycle.Observer
import com.belvafen.yfbpd.model.LineInfo
import com.belvafen.yfbpd.model.ProductInfo
import com.belvafen.yfbpd.model.ShareInfo
import com.belvafen.yfbpd.storage.MmkvDataManager
import kotlin.Result

class InfoCacheObserver(@JvmField val mode: Int) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        // The cast throws ClassCastException if a non-Result value is emitted, and the later casts
        // throw if the success payload has the wrong type for the mode.
        val result = value as Result<*>
        when (mode) {
            0 -> {
                val lineInfo = result.getOrNull() as LineInfo?
                if (lineInfo != null) {
                    val data = lineInfo.result
                    MmkvDataManager.getLineInfoMmkv()?.encode("LINE_INFO_LIST", data)
                } else {
                    result.exceptionOrNull()?.printStackTrace()
                }
                return
            }
            1 -> {
                val productInfo = result.getOrNull() as ProductInfo?
                if (productInfo != null) {
                    val data = productInfo.result
                    MmkvDataManager.getLineInfoMmkv()?.encode("PRODUCT_INFO", data)
                } else {
                    result.exceptionOrNull()?.printStackTrace()
                }
                return
            }
            else -> {
                val shareInfo = result.getOrNull() as ShareInfo?
                if (shareInfo != null) {
                    val data = shareInfo.result
                    MmkvDataManager.getLineInfoMmkv()?.encode("SHARE_INFO", data)
                } else {
                    result.exceptionOrNull()?.printStackTrace()
                }
                return
            }
        }
    }
}
