package com.belvafen.yfbpd.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.belvafen.yfbpd.util.RequestHelper
import unnamed.ActionRouter

class HomeViewModel(val loadingHandler: RequestHelper.LoadingHandler) : ViewModel() {

    val queryLiveData = MutableLiveData<Any>()

    /**
     * Each new query value drops the LiveData of the previous request and observes a fresh one
     * from ActionRouter case 3, the HomeRepository.getSystemConf request.
     */
    @Suppress("UNCHECKED_CAST")
    val resultLiveData: LiveData<Any> = queryLiveData.switchMap { params ->
        ActionRouter(this, 3)(params) as LiveData<Any>
    }
}
