package com.belvafen.yfbpd.ui.line

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.repository.LineRepository
import com.belvafen.yfbpd.util.RequestHelper

/**
 * loadingHandler receives the loading state and result callbacks from every request started here;
 * a recreated screen puts itself in, so the model never holds a destroyed activity.
 */
class LineNodeViewModel(var loadingHandler: RequestHelper.LoadingHandler) : ViewModel() {
    val nodeTrigger: MutableLiveData<Any?> = MutableLiveData<Any?>()
    /**
     * switchMap builds a new request LiveData for each trigger value and stops observing the
     * previous one. The loading dialog shows only when the trigger's Boolean asks for it.
     */
    val nodeResult: LiveData<Any?> =
        nodeTrigger.switchMap { params: Any? ->
            @Suppress("UNCHECKED_CAST")
            val rawParams = params as Pair<LinkedHashMap<String, String>, Boolean>
            val showLoading = rawParams.second
            LineRepository.getNodeInfo(rawParams.first, if (showLoading) this.loadingHandler else null) as LiveData<Any?>
        }

    val listTrigger: MutableLiveData<Any?> = MutableLiveData<Any?>()
    val listResult: LiveData<Any?> =
        listTrigger.switchMap { params: Any? ->
            @Suppress("UNCHECKED_CAST")
            val rawParams = params as Pair<LinkedHashMap<String, String>, Boolean>
            val showLoading = rawParams.second
            LineRepository.getLineInfo(rawParams.first, if (showLoading) this.loadingHandler else null) as LiveData<Any?>
        }

    val detailTrigger: MutableLiveData<Any?> = MutableLiveData<Any?>()
    val detailResult: LiveData<Any?> =
        detailTrigger.switchMap { params: Any? ->
            @Suppress("UNCHECKED_CAST")
            val rawParams = params as Pair<LinkedHashMap<String, String>, Boolean>
            val showLoading = rawParams.second
            LineRepository.getMemberInfo(rawParams.first, if (showLoading) this.loadingHandler else null) as LiveData<Any?>
        }

    fun loadLines(showLoading: Boolean) {
        val params = RequestHelper.buildCommonParams(YunbaoApplication.application)
        val trigger = params to showLoading
        // postValue works from any thread. If several calls land before the main thread runs, only
        // the last one is delivered.
        listTrigger.postValue(trigger)
    }

    /**
     * Re-syncs the member info after the pay page (ProductActivity); the answer arrives on
     * detailResult.
     */
    fun fetchLatestLineNodesForPaidMembers(params: LinkedHashMap<String, String>, isPendingPaySync: Boolean) {
        detailTrigger.postValue(params to isPendingPaySync)
    }
}
