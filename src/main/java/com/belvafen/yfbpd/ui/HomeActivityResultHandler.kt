/*
 * Handles the result of an activity launched from the home screen, acting only on RESULT_OK while
 * emergency VPN recovery is not showing. A "trigger_speed_test" extra selects the speed test path;
 * otherwise the connect path runs. On either path, a true launchStateLiveData means the service is
 * running, so the service is stopped first and the next step waits until it has stopped.
 */
package com.belvafen.yfbpd.ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.network.EmergencyVpnRecoveryCoordinator
import com.belvafen.yfbpd.util.Utils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Home页面的ActivityResultCallback实现
 */
class HomeActivityResultHandler(private val homeFragment: HomeFragment) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val speedTestManager = homeFragment.speedTestManager
        if (result.resultCode == Activity.RESULT_OK &&
            !EmergencyVpnRecoveryCoordinator.uiState.value
        ) {
            // A missing intent or extra compares null to true, so it counts as false.
            val triggerSpeedTest = result.data?.getBooleanExtra("trigger_speed_test", false) == true
            if (triggerSpeedTest) {
                if (speedTestManager.isSpeedTestRunning()) {
                    return
                }
                if (YunbaoApplication.launchStateLiveData.value == true) {
                    Utils.stopVService(homeFragment.requireContext())
                    // 用户触发的测速：绑定 observer 到启动状态
                    val observerRef = Ref.ObjectRef<Observer<Boolean>>()
                    observerRef.element = Observer { launched ->
                        // 启动状态关闭后移除自身并开始测速
                        if (launched == false) {
                            YunbaoApplication.launchStateLiveData.removeObserver(observerRef.element!!)
                            homeFragment.startSpeedTest()
                        }
                    }
                    YunbaoApplication.launchStateLiveData.observe(homeFragment.viewLifecycleOwner, observerRef.element!!)
                    homeFragment.viewLifecycleOwner.lifecycleScope.launch {
                        homeFragment.checkVpnDisconnectTimeout(observerRef)
                    }
                    return
                }
                homeFragment.startSpeedTest()
                return
            }
            // 正常连接流程
            homeFragment.speedTestActive = false
            homeFragment.hideSpeedTestToast()
            speedTestManager.stopSpeedTestIfRunning()
            homeFragment.vpnConnectPending = true
            homeFragment.showConnectingState()
            homeFragment.buttonAnimationManager.isConnecting = true
            homeFragment.connecting = true
            if (YunbaoApplication.launchStateLiveData.value == true) {
                Utils.stopVService(homeFragment.requireContext())
                homeFragment.viewLifecycleOwner.lifecycleScope.launch {
                    homeFragment.finishLineNodeRequest()
                }
                return
            }
            // 降级处理，直接连接
            homeFragment.startVpnConnection()
            // vpnConnectPending is cleared at once only on this direct path; the stopping branch
            // above returns with it still true.
            homeFragment.vpnConnectPending = false
        }
    }
}
