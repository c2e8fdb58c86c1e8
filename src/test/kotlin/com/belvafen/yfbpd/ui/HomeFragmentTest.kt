package com.belvafen.yfbpd.ui

import com.belvafen.yfbpd.BackendTest
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.service.YunbaoServiceManager
import com.belvafen.yfbpd.service.YunbaoVpnService
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.product.ProductActivity
import com.belvafen.yfbpd.util.TimeUtils
import com.belvafen.yfbpd.util.Utils
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(application = YunbaoApplication::class)
class HomeFragmentTest : BackendTest() {
    private lateinit var app: YunbaoApplication

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as YunbaoApplication
        MmkvDataManager.clearMainRefreshTime()
        MmkvDataManager.userMmkv!!.remove("NOTICE_ID")
        // The power tap checks for a network with internet access.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun startHome(activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()): HomeFragment {
        var home: HomeFragment? = null
        idleUntil {
            home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().firstOrNull()
            home?.binding != null
        }
        return home!!
    }

    @Test
    fun powerButtonConnectsWithTheChosenLineAndDisconnects() {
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
        val service = runStartedService(home)
        assertNotNull(shadowOf(service).lastForegroundNotification)

        disconnect(home)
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

    /** Starts the VPN service the power tap asked for, as the system would, and waits for "connected". */
    private fun runStartedService(home: HomeFragment): YunbaoVpnService {
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(YunbaoVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        idleUntil { home.binding!!.connectionStatusText.text == app.getString(R.string.connected) }
        return service
    }

    private fun tapDialogButton(home: HomeFragment, tag: String, id: Int) {
        idleUntil { (home.childFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.isShowing == true }
        (home.childFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun disconnect(home: HomeFragment) {
        home.binding!!.connectButton.performClick()
        idleUntil { home.binding!!.connectionStatusText.text == app.getString(R.string.disconnected) }
    }

    @Test
    fun routeModeDraggedAndTappedIsKeptAcrossRecreationAndShapesTheCoreRouting() {
        MmkvDataManager.primaryMmkv!!.encode("SELECTED_SERVER", NODE)
        MmkvDataManager.primaryMmkv!!.encode("AUTO_CONFIGURE", ROUTING)
        ShadowVpnService.setPrepareResult(null)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var home = startHome(controller.get())
        idleUntil { MmkvDataManager.localEndTime > Utils.currentTimeSeconds() && home.modeSwitchTrack.width > 0 }

        // Dragging the thumb past the middle and letting go picks global.
        val thumb = home.modeSwitchThumb
        val maxX = (home.modeSwitchTrack.width - thumb.width).toFloat()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to maxX * 0.6f, MotionEvent.ACTION_UP to maxX * 0.6f)) {
            thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))
        }
        assertEquals(1, MmkvDataManager.routeMode)

        controller.recreate()
        home = startHome(controller.get())
        assertEquals(1, home.routeMode)
        idleUntil { home.modeSwitchThumb.translationX == maxX }

        // Global: the core gets only the proxy and direct domain rules of AUTO_CONFIGURE.
        home.binding!!.connectButton.performClick()
        runStartedService(home)
        assertEquals(GLOBAL_ROUTING, YunbaoServiceManager.v2rayPoint.directConfigure)

        // Tapping "fast" while connected and confirming reconnects with AUTO_CONFIGURE as it is.
        home.binding!!.tvModeFast.performClick()
        assertEquals(0, MmkvDataManager.routeMode)
        tapDialogButton(home, "ReconnectDialogFragment", R.id.tv_confirm)
        idleUntil { YunbaoServiceManager.v2rayPoint.isRunning == false }
        runStartedService(home)
        assertEquals(ROUTING, YunbaoServiceManager.v2rayPoint.directConfigure)
        disconnect(home)
    }

    @Test
    fun trialCountsDownToTheRegisterDialog_anExpiredUserGetsTheTrialExpiredDialogNotAConnection() {
        backend.data.addProperty("install_reward", 60)
        MmkvDataManager.primaryMmkv!!.encode("SELECTED_SERVER", NODE)
        ShadowVpnService.setPrepareResult(null)
        val home = startHome()
        idleUntil { MmkvDataManager.localEndTime > Utils.currentTimeSeconds() }
        val timeText = home.binding!!.vipTimeText

        // The first connection starts the install trial's countdown; at its end the VPN stops and
        // the register-trial dialog shows.
        home.binding!!.connectButton.performClick()
        runStartedService(home)
        idleUntil { timeText.text.startsWith("00:00:5") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        idleUntil { home.childFragmentManager.findFragmentByTag("RegisterRewardDialog") != null }
        idleUntil { home.binding!!.connectionStatusText.text == app.getString(R.string.disconnected) }

        // Trial and sign-up reward used up: the time shows as ended and a power tap gets the
        // trial-expired dialog instead of a connection, leading to the plans or the share tab.
        val past = Utils.currentTimeSeconds() - 1
        MmkvDataManager.encryptedStore.putLong("TRIAL_VIP_END_TIME", past)
        MmkvDataManager.localEndTime = past
        MmkvDataManager.encryptedStore.putBoolean("REGISTER_REWARD_USED", true)
        idleUntil { timeText.text == app.getString(R.string.end_time_tips) }
        home.binding!!.connectButton.performClick()
        tapDialogButton(home, "TrialExpiredDialog", R.id.tv_confirm)
        assertEquals(ProductActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        home.binding!!.connectButton.performClick()
        tapDialogButton(home, "TrialExpiredDialog", R.id.tv_cancel)
        val nav = home.requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation)
        assertEquals(R.id.nav_share, nav.selectedItemId)
        assertNull(shadowOf(app).peekNextStartedService())

        // Back on Home, a VIP with more than a day left sees the end date.
        val vipEnd = Utils.currentTimeSeconds() + 3 * 86400
        MmkvDataManager.setUserLevel(2)
        MmkvDataManager.setVipEndTime(vipEnd)
        nav.selectedItemId = R.id.nav_home
        idleUntil { timeText.text == TimeUtils.formatDate(vipEnd * 1000) }
    }

    companion object {
        const val ROUTING = """{"routing":{"rules":[{"type":"field","domain":["a.example"],"outboundTag":"proxy"},""" +
            """{"type":"field","ip":["10.0.0.0/8"],"outboundTag":"direct"},{"type":"field","domain":[" B.example","b.example"],"outboundTag":"direct"}]}}"""
        const val GLOBAL_ROUTING = """{"routing":{"domainStrategy":"IPIfNonMatch","rules":[{"type":"field","domain":["a.example"],""" +
            """"outboundTag":"proxy"},{"type":"field","domain":["b.example"],"outboundTag":"direct"}]}}"""
        const val NODE = """{"inbounds":[],"outbounds":[{"protocol":"freedom","settings":{}}]}"""
    }
}
