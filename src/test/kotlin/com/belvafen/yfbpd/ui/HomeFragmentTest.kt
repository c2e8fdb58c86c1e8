package com.belvafen.yfbpd.ui

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.service.YunbaoServiceManager
import com.belvafen.yfbpd.service.YunbaoVpnService
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.util.Utils
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
@Config(application = YunbaoApplication::class)
class HomeFragmentTest {
    private val backend = StubBackend()
    private lateinit var app: YunbaoApplication

    @Before
    fun setUp() {
        backend.start()
        System.setProperty("yfbpd.api.base_url", backend.url)
        ApiProvider.setActiveUrls(listOf(backend.url))
        app = RuntimeEnvironment.getApplication() as YunbaoApplication
        MmkvDataManager.clearMainRefreshTime()
        MmkvDataManager.userMmkv!!.remove("NOTICE_ID")
        // The power tap checks for a network with internet access.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun tearDown() = backend.stop()

    /** Runs the main looper (and its clock) until done() holds; requests and the core use other threads. */
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private fun startHome(): HomeFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var home: HomeFragment? = null
        idleUntil {
            home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().firstOrNull()
            home?.binding != null
        }
        return home!!
    }

    @Test
    fun powerButtonConnectsWithTheChosenLineAndDisconnects_modeSwitchIsKept() {
        MmkvDataManager.primaryMmkv!!.encode("SELECTED_SERVER", NODE)
        val home = startHome()
        // getsys gives the new device its install trial time, which the power tap checks.
        idleUntil { MmkvDataManager.localEndTime > Utils.currentTimeSeconds() }

        home.binding!!.connectButton.performClick()
        // The system asks for the VPN permission; the user allows it.
        val activity = home.requireActivity()
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val permission = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(YunbaoVpnService::class.java, intent).create().startCommand(0, 1).get()
        idleUntil { home.binding!!.connectionStatusText.text == app.getString(R.string.connected) }
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // A mode change while connected is kept and asks before reconnecting.
        home.binding!!.tvModeGlobal.performClick()
        assertEquals(1, MmkvDataManager.routeMode)
        idleUntil { home.childFragmentManager.findFragmentByTag("ReconnectDialogFragment") != null }

        home.binding!!.connectButton.performClick()
        idleUntil { home.binding!!.connectionStatusText.text == app.getString(R.string.disconnected) }
        assertFalse(YunbaoServiceManager.v2rayPoint.isRunning)
    }

    @Test
    fun getsysReplyShowsTheNoticeAndTheForcedUpgrade_backTwiceLeaves() {
        backend.data["upgrade"].asJsonObject.addProperty("force_below", "999")
        val home = startHome()
        idleUntil {
            home.childFragmentManager.findFragmentByTag("UpgradeDialogFragment") != null &&
                home.childFragmentManager.findFragmentByTag("NoticeDialogFragment") != null
        }

        val activity = home.requireActivity()
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    companion object {
        const val NODE = """{"inbounds":[],"outbounds":[{"protocol":"freedom","settings":{}}]}"""
    }
}
