/*
 * On resume, asks for a home-data reload at most about once a minute. It compares the current time
 * with a timestamp kept in the user store, posts common params paired with false to the view
 * model's query LiveData, and then saves the new time. postValue is used because this runs on the
 * IO dispatcher.
 */
package com.belvafen.yfbpd.ui

import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.util.RequestHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 恢复页面时按间隔刷新主页数据
 */
suspend fun HomeFragment.refreshOnResume() {
    withContext(Dispatchers.IO) {
        val currentTime = System.currentTimeMillis()
        // A missing key or user store reads as 0, so the first resume always refreshes.
        val mainRefreshTime = MmkvDataManager.getUserMmkv()?.decodeLong("MAIN_REFRESH_TIME", 0L) ?: 0L
        // Example: a last refresh 61,000 ms ago passes this check, while one exactly 60,000 ms ago
        // does not.
        if (currentTime - mainRefreshTime > 60 * 1000) {
            val commonParams = RequestHelper.buildCommonParams(YunbaoApplication.application)
            homeViewModel.queryLiveData.postValue(
                Pair(commonParams, false)
            )
            val currentTime = System.currentTimeMillis()
            MmkvDataManager.getUserMmkv()?.encode("MAIN_REFRESH_TIME", currentTime)
        }
    }
}
