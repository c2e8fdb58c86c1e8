/*
 * Keeps the app-wide YunbaoApplication.launchStateLiveData flag in step with broadcasts on the
 * app's own action. registerReceiver2 first clears the flag, then registers mMsgReceiver and then
 * messages the service with 1. Each later broadcast sets the flag from its "key" extra, and
 * onCleared unregisters the receiver.
 */
package com.belvafen.yfbpd.ui.home

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.util.FirebaseInitializer
import com.belvafen.yfbpd.util.MessageUtil

class BroadcastViewModel(application: Application) : AndroidViewModel(application) {
    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing extra both count as not emergency, because the nullable
            // result is compared with true.
            val isEmergency = intent?.getBooleanExtra("extra_is_emergency", false) == true
            // A null intent gives null and a missing key gives 0, and no branch matches either, so
            // the flag keeps its value.
            when (intent?.getIntExtra("key", 0)) {
                11 -> {
                    YunbaoApplication.launchStateLiveData.setValue(true)
                    FirebaseInitializer.initializeAfterVpnConnected(getApplication<Application>())
                }
                12 -> {
                    YunbaoApplication.launchStateLiveData.setValue(false)
                }
                // 以下消息仅在非紧急时处理
                31 -> {
                    // Keys 31, 32 and 41 are ignored when extra_is_emergency is true, while keys
                    // 11 and 12 act either way.
                    if (!isEmergency) {
                        YunbaoApplication.launchStateLiveData.setValue(true)
                        FirebaseInitializer.initializeAfterVpnConnected(getApplication<Application>())
                    }
                }
                32 -> {
                    if (!isEmergency) {
                        Toaster.show(R.string.toast_services_failure)
                        YunbaoApplication.launchStateLiveData.setValue(false)
                    }
                }
                41 -> {
                    if (!isEmergency) {
                        YunbaoApplication.launchStateLiveData.setValue(false)
                    }
                }
            }
        }
    }

    fun registerReceiver2() {
        // The flag is cleared before registering, so observers read false until a broadcast sets
        // it.
        YunbaoApplication.launchStateLiveData.setValue(false)
        // From API 33 the platform call takes the not-exported flag directly; older versions go
        // through ContextCompat, and both paths keep the receiver unexported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplication<YunbaoApplication>().registerReceiver(
                mMsgReceiver,
                IntentFilter("com.belvafen.yfbpd.action.activity"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            ContextCompat.registerReceiver(
                getApplication<Application>(),
                mMsgReceiver,
                IntentFilter("com.belvafen.yfbpd.action.activity"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        // The message is sent only after registration, so broadcasts that follow it reach
        // mMsgReceiver.
        MessageUtil.sendToService(getApplication<Application>(), 1)
    }

    override fun onCleared() {
        // registerReceiver2 must have run before the view model is cleared, because unregistering
        // a receiver that was never registered throws IllegalArgumentException.
        getApplication<YunbaoApplication>().unregisterReceiver(mMsgReceiver)
        super.onCleared()
    }
}
