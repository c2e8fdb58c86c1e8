package com.belvafen.yfbpd.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belvafen.yfbpd.util.RequestHelper

/**
 * Builds the LoginViewModel of any screen that shows the loading dialog (login, sign-up, delete
 * account).
 */
class LoginViewModelFactory(private val activity: RequestHelper.LoadingHandler) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored. The cast only holds when a LoginViewModel is requested.
        @Suppress("UNCHECKED_CAST")
        return LoginViewModel(activity) as T
    }
}
