package com.belvafen.yfbpd.ui.line

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.util.RequestHelper
import kotlinx.coroutines.Dispatchers

/**
 * loadingHandler receives the loading state and result callbacks from every request started here.
 */
class LineNodeViewModel(val loadingHandler: RequestHelper.LoadingHandler) : ViewModel() {
    val nodeTrigger: MutableLiveData<Any?> = MutableLiveData<Any?>()
    /**
     * switchMap builds a new MyAbortLiveData for each trigger value and stops observing the
     * previous one.
     */
    val nodeResult: LiveData<Any?> =
        nodeTrigger.switchMap { params: Any? ->
            @Suppress("UNCHECKED_CAST")
            val rawParams = params as Pair<LinkedHashMap<String, Any?>, Boolean>
            val showLoading = rawParams.second
            MyAbortLiveData<Any?>(
                Dispatchers.IO,
                { abort -> this.loadingHandler.postLoadingState(showLoading, abort) },
                { close -> this.loadingHandler.postLoadingResult(close) }) { coroutine ->
                RequestHelper.fetchNodeList(coroutine, rawParams.first, iconUrlList = null)
            }
        }

    val listTrigger: MutableLiveData<Any?> = MutableLiveData<Any?>()
    val listResult: LiveData<Any?> =
        listTrigger.switchMap { params: Any? ->
            @Suppress("UNCHECKED_CAST")
            val rawParams = params as Pair<LinkedHashMap<String, Any?>, Boolean>
            val showLoading = rawParams.second
            MyAbortLiveData<Any?>(
                Dispatchers.IO,
                { abort -> this.loadingHandler.postLoadingState(showLoading, abort) },
                { close -> this.loadingHandler.postLoadingResult(close) }) { coroutine ->
                RequestHelper.fetchLineList(coroutine, rawParams.first, iconUrlList = null)
            }
        }

    val detailTrigger: MutableLiveData<Any?> = MutableLiveData<Any?>()
    val detailResult: LiveData<Any?> =
        detailTrigger.switchMap { params: Any? ->
            @Suppress("UNCHECKED_CAST")
            val rawParams = params as Pair<LinkedHashMap<String, Any?>, Boolean>
            val showLoading = rawParams.second
            MyAbortLiveData<Any?>(
                Dispatchers.IO,
                { abort -> this.loadingHandler.postLoadingState(showLoading, abort) },
                { close -> this.loadingHandler.postLoadingResult(close) }) { coroutine ->
                RequestHelper.fetchLineDetail(coroutine, rawParams.first).peerNode
            }
        }

    fun loadLines(showLoading: Boolean) {
        val params = RequestHelper.buildCommonParams(YunbaoApplication.application)
        val trigger = params to showLoading
        // postValue works from any thread. If several calls land before the main thread runs, only
        // the last one is delivered.
        listTrigger.postValue(trigger)
    }
}
