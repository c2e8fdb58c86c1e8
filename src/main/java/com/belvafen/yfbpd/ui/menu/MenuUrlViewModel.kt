package com.belvafen.yfbpd.ui.menu

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Holds url and title as untyped LiveData that callers both write and observe.
 */
class MenuUrlViewModel() : ViewModel() {

    private val mutableUrl = MutableLiveData<Any>()

    val url: MutableLiveData<Any> = mutableUrl
    private val mutableTitle = MutableLiveData<Any>()

    val title: MutableLiveData<Any> = mutableTitle

}
