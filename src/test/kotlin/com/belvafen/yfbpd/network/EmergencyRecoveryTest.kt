package com.belvafen.yfbpd.network

import android.app.Activity
import android.content.Intent
import com.belvafen.yfbpd.BackendTest
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.service.YunbaoServiceManager
import com.belvafen.yfbpd.service.YunbaoVpnService
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.MainActivity
import com.belvafen.yfbpd.ui.line.LineNodeActivity
import com.belvafen.yfbpd.util.Utils
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/**
 * Emergency recovery has a test class (a process) of its own: onTerminate, which ends every test,
 * cancels the recovery's scope for the rest of the process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YunbaoApplication::class)
class EmergencyRecoveryTest : BackendTest() {
    @Test
    fun freshInstallWithTheApiClosedRecoversThroughTheBundledNode_everyRequestThatFailedIsAnsweredThroughTheSession_noneOnceConsentIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        // The app's API address is a closed port that only a VPN session reaches: while one runs, the
        // stand-in core carries it to the backend.
        val port = ServerSocket(0).use { it.localPort }
        val api = "http://127.0.0.1:$port"
        System.setProperty("libv2ray.tunnel", "$port:127.0.0.1:${backend.port}")
        ApiProvider.setActiveUrls(listOf(api))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var service: YunbaoVpnService? = null
        idleUntil {
            // The system asks for the VPN consent once; the user allows it and it is kept.
            shadowOf(activity).nextStartedActivityForResult?.let {
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
                ShadowVpnService.setPrepareResult(null)
            }
            shadowOf(app).nextStartedService?.let { intent ->
                service = service ?: Robolectric.buildService(YunbaoVpnService::class.java).create().get()
                service!!.onStartCommand(intent, 0, 1)
            }
            // getsys (the install trial time) and its follow-ups: lines, plans, share.
            MmkvDataManager.localEndTime > Utils.currentTimeSeconds() && MmkvDataManager.lineInfoResult != null &&
                MmkvDataManager.productInfoResult != null && MmkvDataManager.shareInfoResult != null &&
                !EmergencyVpnRecoveryCoordinator.uiState.value
        }
        // The session ran the node bundled with the app and was torn down; it never counts as the normal connection.
        val bundled = app.assets.open("emergency_nodes/1.txt").reader().use { it.readText() }.trim()
        assertEquals(bundled, YunbaoServiceManager.v2rayPoint.configureFileContent)
        assertFalse(YunbaoServiceManager.v2rayPoint.isRunning)
        assertEquals(false, YunbaoApplication.launchStateLiveData.value)

        // The user takes the consent back in the system settings and opens the line list: the app asks
        // again, the user refuses, and no session starts.
        ShadowVpnService.setPrepareResult(Intent())
        val lines = Robolectric.buildActivity(LineNodeActivity::class.java).setup().get()
        idleUntil { shadowOf(lines).peekNextStartedActivityForResult() != null }
        shadowOf(lines).receiveResult(shadowOf(lines).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idleUntil { !EmergencyVpnRecoveryCoordinator.uiState.value }
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
