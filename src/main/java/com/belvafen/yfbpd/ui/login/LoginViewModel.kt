package com.belvafen.yfbpd.ui.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.belvafen.yfbpd.util.RequestHelper

/**
 * Each result starts a new request whenever its trigger is set, whatever value it holds. switchMap
 * stops observing the previous request's LiveData.
 */
class LoginViewModel(private val loadingHandler: RequestHelper.LoadingHandler) : ViewModel() {

    val firstTrigger = MutableLiveData<Any?>()
    val firstResult = firstTrigger.switchMap {
        RequestHelper.request(viewModelScope, loadingHandler) {
            LoginRepository.getLoginPageChann()
        }
    }

    val secondTrigger = MutableLiveData<Any?>()
    val secondResult = secondTrigger.switchMap {
        RequestHelper.request(viewModelScope, loadingHandler) {
            // login is always called with true here.
            LoginRepository.login(true)
        }
    }

    val thirdTrigger = MutableLiveData<Any?>()
    val thirdResult = thirdTrigger.switchMap {
        RequestHelper.request(viewModelScope, loadingHandler) {
            LoginRepository.getEasyLoginPageChann()
        }
    }
}
