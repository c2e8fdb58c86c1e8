/*
 * Produces a single Long for the callback. It is an end timestamp when more than 86400 seconds
 * remain, and otherwise the seconds left, which can be zero or negative. Free users get 0 if they
 * ever connected and -1 if not. When isPremiumExpired is true the VIP end time is used; otherwise
 * a used or recorded trial leads to the local end time. In either timed branch, running out while
 * launchStateLiveData holds true calls onVipActive, and only the VIP branch also sets user level
 * 1. Any exception is logged and the callback is skipped.
 */
package com.belvafen.yfbpd.ui

import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.MessageUtil
import com.belvafen.yfbpd.util.Utils
import kotlinx.coroutines.flow.FlowCollector

/**
 * 计算剩余时间并回调
 */
class RemainingTimeCollector(
    private val fragment: HomeFragment,
    private val callback: (Long) -> Unit
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Returns early when the fragment is detached, because requireContext below would throw.
        if (!fragment.isAdded) return

        try {
            val context = fragment.requireContext()
            MessageUtil.sendToService(context, 1)
            val isExpired = Utils.isPremiumExpired()
            try {
                if (isExpired) {
                    val vipEndTime = MmkvDataManager.getVipEndTime()
                    val remainingTime = vipEndTime - Utils.currentTimeSeconds()
                    // Only an exact true launch state counts; a null or false value skips
                    // onVipActive and the level change.
                    if (remainingTime <= 0) {
                        if (YunbaoApplication.launchStateLiveData.value == true) { // 明确判断为启动状态
                            fragment.onVipActive()
                            MmkvDataManager.setUserLevel (1)
                        }
                    }

                    // 如果剩余时间大于一天（86400秒），则返回到期时间
                    if (remainingTime > 24 * 60 * 60) {
                        // Example: an end time 90,000 s ahead exceeds 86,400, so the end time
                        // itself is passed; 3,600 s ahead passes 3600.
                        callback(vipEndTime)
                    } else {
                        callback(remainingTime)
                    }
                } else {
                    // 检查是否是试用用户
                    if (MmkvDataManager.isTrialVipUsed() || MmkvDataManager.getTrialVipEndTime() != 0L) {
                        // Reached when a trial was used or a trial end time is nonzero; the
                        // countdown reads the local end time instead.
                        val endTime = MmkvDataManager.getLocalEndTime()
                        val remainingTime = endTime - Utils.currentTimeSeconds()
                        if (remainingTime <= 0) {
                            if (YunbaoApplication.launchStateLiveData.value == true) { // 明确判断为启动状态
                                fragment.onVipActive()
                            }
                        }

                        // 如果剩余时间大于一天（86400秒），则返回到期时间
                        if (remainingTime > 24 * 60 * 60) {
                            callback(endTime)
                        } else {
                            callback(remainingTime)
                        }
                    } else {
                        // 普通免费用户
                        // 检查用户是否曾经连接过VPN
                        val mmkv = MmkvDataManager.getUserMmkv()
                        // A missing user store or key reads as false, which yields -1.
                        val hasEverConnected =
                            mmkv?.decodeBool("EVER_CONNECTED_VPN", false) ?: false

                        if (hasEverConnected) {
                            // 用户曾经连接过，返回0L
                            callback(0L)
                        } else {
                            // 用户从未连接过，返回-1L表示未连接
                            callback(-1L)
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtils.info("getRemainingTime error: ${e.message}")
            }
        } catch (e: Exception) {
            LogUtils.info("getRemainingTime error: ${e.message}")
        }
    }
}
