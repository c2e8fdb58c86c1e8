package com.belvafen.yfbpd.ui.product

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.belvafen.yfbpd.model.ProductInfo
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.util.RequestHelper
import unnamed.ActionRouter

class ProductViewModel(val loadingHandler: RequestHelper.LoadingHandler) : ViewModel() {

    val input = MutableLiveData<Any?>()

    /** True while the latest request was started by updateStroage. */
    var isFromRefresh = false

    /**
     * Each new input value replaces the source being observed, so output reflects only the latest
     * input. Input is (params, showLoading); output emits the getproducts Result.
     */
    @Suppress("UNCHECKED_CAST")
    val output: LiveData<Any?> = input.switchMap { ActionRouter(this, 13)(it) as LiveData<Any?> }

    /** Asks getproducts again without the loading dialog. */
    fun fetchLatestProductInfoInMemory(params: LinkedHashMap<String, String>) {
        isFromRefresh = false
        input.value = params to false
    }

    /** Stores info as PRODUCT_INFO, then refreshes it from getproducts. */
    fun updateStroage(info: ProductInfo.Result, params: LinkedHashMap<String, String>) {
        MmkvDataManager.lineInfoMmkv?.encode("PRODUCT_INFO", info)
        isFromRefresh = true
        input.value = params to false
    }
}
