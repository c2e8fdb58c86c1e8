package com.belvafen.yfbpd.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.util.RequestHelper
import unnamed.LoginRequestFunction

/**
 * Each result starts a new request whenever its trigger is set to a params map. switchMap
 * stops observing the previous request's LiveData. first = sign up, second = log in, third =
 * delete account (LoginRequestFunction modes 0, 1, 2).
 */
@Suppress("UNCHECKED_CAST")
class LoginViewModel(val loadingHandler: RequestHelper.LoadingHandler) : ViewModel() {

    val firstTrigger = MutableLiveData<Any?>()
    val firstResult = firstTrigger.switchMap {
        LoginRequestFunction(this, 0)(it as Map<*, *>) as LiveData<Any?>
    }

    val secondTrigger = MutableLiveData<Any?>()
    val secondResult = secondTrigger.switchMap {
        LoginRequestFunction(this, 1)(it as Map<*, *>) as LiveData<Any?>
    }

    val thirdTrigger = MutableLiveData<Any?>()
    val thirdResult = thirdTrigger.switchMap {
        LoginRequestFunction(this, 2)(it as Map<*, *>) as LiveData<Any?>
    }

    /** The reply arrives on secondResult. */
    fun requestLogin(username: String, password: String, otpcode: String, captcha: String) {
        secondTrigger.value = RequestHelper.buildCommonParams(YunbaoApplication.application).also {
            it["username"] = username
            it["password"] = password
            it["otpcode"] = otpcode
            it["captcha"] = captcha
        }
    }

    /** The reply arrives on firstResult. A null invite code is sent empty. */
    fun requestSignup(username: String, password: String, inviteCode: String?) {
        firstTrigger.value = RequestHelper.buildCommonParams(YunbaoApplication.application).also {
            it["username"] = username
            it["password"] = password
            it["invite_code"] = inviteCode ?: ""
        }
    }
}
