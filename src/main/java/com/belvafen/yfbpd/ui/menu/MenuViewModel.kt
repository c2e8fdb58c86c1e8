package com.belvafen.yfbpd.ui.menu

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.repository.MenuRepository
import com.belvafen.yfbpd.util.RequestHelper

class MenuViewModel(private val loadingHandler: RequestHelper.LoadingHandler?) : ViewModel() {

    val changePwdRequest = MutableLiveData<Any>()

    /**
     * switchMap runs process() for each new request and forwards only the latest request's result.
     */
    val changePwdResult: LiveData<Any> = changePwdRequest.switchMap { process(it, loadingHandler) }
    private val reportRequest = MutableLiveData<Any>()

    val reportResult: LiveData<Any> = reportRequest.switchMap { process(it, loadingHandler) }

    /**
     * Setting value must happen on the main thread. The request is a Pair of the common params and
     * showLoading, and the response arrives on reportResult.
     */
    fun sendRequest(showLoading: Boolean) {
        reportRequest.value = Pair(RequestHelper.buildCommonParams(YunbaoApplication.application), showLoading)
    }

    /**
     * A Pair(params, showLoading) asks for the share info, any other request is the change-password
     * params map. The loading handler is passed only when the Pair asks for it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun process(request: Any, loadingHandler: RequestHelper.LoadingHandler?): LiveData<Any> =
        if (request is Pair<*, *>) {
            MenuRepository.getShareInfo(request.first as Map<String, String>, if (request.second == true) loadingHandler else null) as LiveData<Any>
        } else {
            MenuRepository.doChangePwd(request as Map<String, String>, loadingHandler) as LiveData<Any>
        }

}
