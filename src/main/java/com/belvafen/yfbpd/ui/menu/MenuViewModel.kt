package com.belvafen.yfbpd.ui.menu

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.util.RequestHelper

class MenuViewModel(private val loadingHandler: RequestHelper.LoadingHandler?) : ViewModel() {

    private val urlRequest = MutableLiveData<Any>()

    /**
     * switchMap runs process() for each new request and forwards only the latest request's result.
     */
    val urlResult: LiveData<Any> = Transformations.switchMap(urlRequest) { process(it, loadingHandler) }
    private val reportRequest = MutableLiveData<Any>()

    val reportResult: LiveData<Any> = Transformations.switchMap(reportRequest) { process(it, loadingHandler) }

    /**
     * Setting value must happen on the main thread. The request is a Pair of the common params and
     * isGuest, and the response arrives on reportResult.
     */
    fun sendRequest(isGuest: Boolean) {
        reportRequest.value = Pair(RequestHelper.buildCommonParams(YunbaoApplication.instance), isGuest)
    }

}
