/*
 * Handles Result callbacks for ProductActivity, with mode choosing the branch. Mode 0 takes
 * product info, updates the view-pager adapter and caches the data. Any other mode takes member
 * info, syncs the cached membership and closes the activity with RESULT_OK. That second branch
 * acts only while needsRefresh is set and clears the flag first, so a repeated delivery does
 * nothing until the flag is set again.
 */
package unnamed

import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.model.MemberInfo
import com.belvafen.yfbpd.model.ProductInfo
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.product.PaidMemberCacheUpdate
import com.belvafen.yfbpd.ui.product.PaidMemberSyncResolution
import com.belvafen.yfbpd.ui.product.ProductActivity
import com.belvafen.yfbpd.util.Utils
import kotlin.Result
import kotlin.Unit

class ProductResultHandler(
    @JvmField val activity: ProductActivity,
    @JvmField val mode: Int
) : Function1<Any?, Any?> {

    override fun invoke(p0: Any?): Any? {
        val result = p0 as Result<*>
        when (mode) {
            0 -> {
                val productActivity = activity
                val productInfo = result.getOrNull() as ProductInfo?
                if (productInfo != null) {
                    val adapter = productActivity.viewPagerAdapter
                    val data = productInfo.result
                    // The first adapter item is notified only when the new data differs by equals,
                    // so an unchanged response does not rebind it.
                    if (adapter.result != data) {
                        adapter.result = data
                        adapter.notifyItemRangeChanged(0, 1)
                    }
                    MmkvDataManager.getLineInfoMmkv()?.encode("PRODUCT_INFO", productInfo.result)
                } else {
                    val errorMessage = result.exceptionOrNull()?.message
                    // On failure, the exception message is passed to Utils.openUrlWithFallback
                    // together with the localized product error string.
                    Utils.openUrlWithFallback(productActivity, errorMessage, productActivity.getString(R.string.error_get_product))
                    result.exceptionOrNull()?.printStackTrace()
                }
                return Unit
            }
            else -> {
                val productActivity = activity
                if (productActivity.needsRefresh) {
                    productActivity.needsRefresh = false
                    val throwable = result.exceptionOrNull()
                    throwable?.printStackTrace()
                    val currentCache = MmkvDataManager.getVipEndTime()
                    val memberInfo = result.getOrNull() as MemberInfo?
                    val userInfo = if (memberInfo != null) memberInfo.result.userInfo else null
                    // Only a level 2 user counts as confirmed. A null payload, null user info or
                    // any other level yields no cache update and shows the pending-refresh toast.
                    val resolution = if (userInfo == null) {
                        PaidMemberSyncResolution(shouldShowPendingRefreshHint = true, cacheUpdate = null)
                    } else if (userInfo.level != 2) {
                        PaidMemberSyncResolution(shouldShowPendingRefreshHint = true, cacheUpdate = null)
                    } else {
                        PaidMemberSyncResolution(
                            shouldShowPendingRefreshHint = false,
                            cacheUpdate = PaidMemberCacheUpdate(
                                vipEndTime = Math.max(currentCache, userInfo.endTime),
                                username = userInfo.username,
                                vipType = userInfo.vipType,
                                userLevel = userInfo.level
                            )
                        )
                    }
                    val cacheUpdate = resolution.cacheUpdate
                    if (cacheUpdate != null) {
                        MmkvDataManager.setUserName(cacheUpdate.username)
                        MmkvDataManager.setUserLevel(cacheUpdate.userLevel)
                        MmkvDataManager.setVipType(cacheUpdate.vipType)
                        MmkvDataManager.kv.putLong("VIP_END_TIME", cacheUpdate.vipEndTime)
                        MmkvDataManager.setTrialVipUsed(true)
                    }
                    if (resolution.shouldShowPendingRefreshHint) {
                        Toaster.show(productActivity.getString(R.string.vip_status_refresh_pending))
                    }
                    // The activity finishes with RESULT_OK whether or not membership was
                    // confirmed, so the caller's result callback runs in both cases.
                    productActivity.setResult(-1)
                    productActivity.finish()
                }
                return Unit
            }
        }
    }
}
