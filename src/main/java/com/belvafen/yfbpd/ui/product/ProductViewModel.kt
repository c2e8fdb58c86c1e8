package com.belvafen.yfbpd.ui.product

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.belvafen.yfbpd.util.RequestHelper
import unnamed.ActionRouter

class ProductViewModel(val loadingHandler: RequestHelper.LoadingHandler) : ViewModel() {

    val input = MutableLiveData<Any?>()

    /**
     * Each new input value replaces the source being observed, so output reflects only the latest
     * input.
     */
    val output: LiveData<Any?> = input.switchMap(ActionRouter(this, 13))

}
