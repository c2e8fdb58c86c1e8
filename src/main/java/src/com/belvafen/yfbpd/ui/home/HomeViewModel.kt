package com.belvafen.yfbpd.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.belvafen.yfbpd.util.RequestHelper

class HomeViewModel(val loadingHandler: RequestHelper.LoadingHandler) : ViewModel() {

    val queryLiveData = MutableLiveData<Any>()

    /**
     * Each new query value drops the LiveData of the previous request and observes a fresh one
     * from RequestHelper.request.
     */
    val resultLiveData: LiveData<Any> = Transformations.switchMap(queryLiveData) { params ->
        RequestHelper.request(params, loadingHandler)
    }
}
