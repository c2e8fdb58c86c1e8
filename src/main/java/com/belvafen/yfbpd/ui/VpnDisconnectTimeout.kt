/*
 * After a three-second wait, checks whether the launch state still reads true. If so, it removes
 * the given observer and calls startVpnConnection.
 */
package com.belvafen.yfbpd.ui

import androidx.lifecycle.Observer
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.util.LogUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * VPN断开超时检查
 */
suspend fun HomeFragment.checkVpnDisconnectTimeout(observer: Ref.ObjectRef<Observer<Boolean>>) {
    delay(3000)
    // observer.element is read after the delay, so it sees whatever the caller stored by then.
    // Null or false leaves the observer registered.
    if (YunbaoApplication.launchStateLiveData.value == true) {
        // VPN未达到目标状态，移除特定观察者
        LogUtils.warn("HomeFragment: VPN断开超时", null)
        YunbaoApplication.launchStateLiveData.removeObserver(observer.element)
        startVpnConnection()
    }
}
