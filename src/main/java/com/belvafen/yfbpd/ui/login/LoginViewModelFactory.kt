package com.belvafen.yfbpd.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class LoginViewModelFactory(private val activity: LoginActivity) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored. The cast only holds when a LoginViewModel is requested.
        @Suppress("UNCHECKED_CAST")
        return LoginViewModel(activity) as T
    }
}
