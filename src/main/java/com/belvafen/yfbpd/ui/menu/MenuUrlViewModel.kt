package com.belvafen.yfbpd.ui.menu

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Holds the getsys menu addresses: url (menu_home, the website row) and title (menu_help, the
 * customer service page), set through setUrl/setTitle and observed by the My tab.
 */
class MenuUrlViewModel() : ViewModel() {

    private val mutableUrl = MutableLiveData<String>()

    val url: MutableLiveData<String> = mutableUrl
    private val mutableTitle = MutableLiveData<String>()

    val title: MutableLiveData<String> = mutableTitle

    fun setUrl(value: String) { mutableUrl.value = value }

    fun setTitle(value: String) { mutableTitle.value = value }

}
