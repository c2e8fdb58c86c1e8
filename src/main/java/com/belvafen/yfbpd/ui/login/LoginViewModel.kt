package com.belvafen.yfbpd.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.util.RequestHelper
import unnamed.LoginRequestFunction

/**
 * Each result starts a new request whenever its request is set to a params map. switchMap
 * stops observing the previous request's LiveData. Sign up, log in and delete account are
 * LoginRequestFunction modes 0, 1, 2.
 */
@Suppress("UNCHECKED_CAST")
class LoginViewModel(val loadingHandler: RequestHelper.LoadingHandler) : ViewModel() {

    val signupRequest = MutableLiveData<Any?>()
    val signupResult = signupRequest.switchMap {
        LoginRequestFunction(this, 0)(it as Map<*, *>) as LiveData<Any?>
    }

    val loginRequest = MutableLiveData<Any?>()
    val loginResult = loginRequest.switchMap {
        LoginRequestFunction(this, 1)(it as Map<*, *>) as LiveData<Any?>
    }

    val deleteAccountRequest = MutableLiveData<Any?>()
    val deleteAccountResult = deleteAccountRequest.switchMap {
        LoginRequestFunction(this, 2)(it as Map<*, *>) as LiveData<Any?>
    }

    /** The reply arrives on loginResult. */
    fun requestLogin(username: String, password: String, otpcode: String, captcha: String) {
        loginRequest.value = RequestHelper.buildCommonParams(YunbaoApplication.application).also {
            it["username"] = username
            it["password"] = password
            it["otpcode"] = otpcode
            it["captcha"] = captcha
        }
    }

    /** The reply arrives on signupResult. A null invite code is sent empty. */
    fun requestSignup(username: String, password: String, inviteCode: String?) {
        signupRequest.value = RequestHelper.buildCommonParams(YunbaoApplication.application).also {
            it["username"] = username
            it["password"] = password
            it["invite_code"] = inviteCode ?: ""
        }
    }
}
