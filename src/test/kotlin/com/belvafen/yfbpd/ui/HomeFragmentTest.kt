/*
 * These Robolectric tests cover HomeFragment inside MainActivity against the StubBackend from
 * BackendTest: the power button, getsys replies, route modes, trial countdowns, invite rewards,
 * clock skew and the line list. setUp clears the main refresh time and the stored notice id so
 * each new home screen fetches getsys and the notice can show again, then calls haveInternet. The
 * helpers play the system's and the user's part. startHome waits for the fragment's binding,
 * runStartedService builds YunbaoVpnService from the intent the app started, and tapDialogButton
 * and disconnect drive the UI. Tests shape the backend's data, health and clock before the home
 * screen loads.
 */
package com.belvafen.yfbpd.ui

import com.belvafen.yfbpd.BackendTest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.repository.LoginRepository
import com.belvafen.yfbpd.service.YunbaoServiceManager
import com.belvafen.yfbpd.service.YunbaoVpnService
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.line.LineNodeActivity
import com.belvafen.yfbpd.ui.product.ProductActivity
import com.belvafen.yfbpd.util.RequestHelper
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
        haveInternet()
    }

    /**
     * By default a fresh MainActivity is built and set up, and passing one lets a recreated
     * activity be searched. HomeFragment is found by type among the activity's fragments and
     * returned once its binding exists.
     */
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
        // The selected server is stored before the home screen starts, so the power tap has a line
        // to connect with.
        MmkvDataManager.primaryMmkv!!.encode("SELECTED_SERVER", NODE)
        val home = startHome()
        // getsys gives the new device its install trial time, which the power tap checks.
        idleUntil { MmkvDataManager.localEndTime > Utils.currentTimeSeconds() }

        home.binding!!.connectButton.performClick()
        // The system asks for the VPN permission; the user allows it.
        val activity = home.requireActivity()
        // peek leaves the permission request queued, and the next line takes it off the queue.
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val permission = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)
        // Besides starting the service, runStartedService waits for the connected text.
        val service = runStartedService(home)
        assertNotNull(shadowOf(service).lastForegroundNotification)

        disconnect(home)
        // After disconnecting, the process-wide core loop is expected to have stopped.
        assertFalse(YunbaoServiceManager.v2rayPoint.isRunning)
    }

    @Test
    fun getsysReplyShowsTheNoticeAndTheForcedUpgrade_recreatedUpgradeStillOpensTheDownload_backTwiceLeaves() {
        // A force_below of "999" is expected to mark the upgrade as forced for this build.
        backend.data["upgrade"].asJsonObject.addProperty("force_below", "999")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = startHome(controller.get())
        // The upgrade and notice dialogs come from the same getsys reply, and the wait ends when
        // both are attached.
        idleUntil {
            home.childFragmentManager.findFragmentByTag("UpgradeDialogFragment") != null &&
                home.childFragmentManager.findFragmentByTag("NoticeDialogFragment") != null
        }

        // The screen is recreated (e.g. rotated): the restored upgrade dialog's button opens the download page.
        controller.recreate()
        // recreate replaces the activity, so the new one is fetched from the controller.
        val activity = controller.get()
        // The restored dialog comes first; the new getsys may add another.
        val upgrade = startHome(activity).childFragmentManager.fragments.first { it.tag == "UpgradeDialogFragment" } as DialogFragment
        upgrade.requireDialog().findViewById<View>(R.id.confirm_button).performClick()
        // The started intent carries the view intent in EXTRA_INTENT, as a chooser does. Its data
        // must be the backend's download page.
        val browser = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${backend.url}/page/download", browser.dataString)

        // The first back press leaves the activity running, and only the second one finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Starts the VPN service the power tap asked for, as the system would, and waits for "connected". */
    private fun runStartedService(home: HomeFragment, awaitConnected: Boolean = true): YunbaoVpnService {
        // peek waits without consuming the intent. nextStartedService below takes it, so a later
        // call sees only a newer start.
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(YunbaoVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // Pass false for sessions expected to fail, which never show the connected text.
        if (awaitConnected) idleUntil { home.binding!!.connectionStatusText.text == app.getString(R.string.connected) }
        return service
    }

    private fun tapDialogButton(home: HomeFragment, tag: String, id: Int) {
        // Waits until the dialog under the tag is attached and showing, clicks the view with the
        // given id inside it, then idles the looper so the click's effects run.
        idleUntil { (home.childFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.isShowing == true }
        (home.childFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Tapping the power button while connected disconnects, and the helper returns once the
     * disconnected text shows.
     */
    private fun disconnect(home: HomeFragment) {
        home.binding!!.connectButton.performClick()
        idleUntil { home.binding!!.connectionStatusText.text == app.getString(R.string.disconnected) }
    }

    @Test
    fun routeModeDraggedAndTappedIsKeptAcrossRecreationAndShapesTheCoreRouting() {
        MmkvDataManager.primaryMmkv!!.encode("SELECTED_SERVER", NODE)
        // A null prepare result means VPN consent is already given, so no permission screen is
        // started.
        ShadowVpnService.setPrepareResult(null)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var home = startHome(controller.get())
        // The track must be laid out, with a width above zero, before the drag positions below can
        // be computed.
        idleUntil { MmkvDataManager.localEndTime > Utils.currentTimeSeconds() && home.modeSwitchTrack.width > 0 }

        // Dragging the thumb past the middle and letting go picks global.
        val thumb = home.modeSwitchThumb
        // maxX is how far the thumb can travel inside the track. For a 200 px track and an 80 px
        // thumb, maxX is 120 and the release at 0.6 of it is 72, past the middle at 60.
        val maxX = (home.modeSwitchTrack.width - thumb.width).toFloat()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to maxX * 0.6f, MotionEvent.ACTION_UP to maxX * 0.6f)) {
            // The events go straight to the thumb: DOWN at x 0, then MOVE and UP at 0.6·maxX, all
            // with y 0.
            thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))
        }
        // Route mode 1 is the global mode here, and 0 further down is fast.
        assertEquals(1, MmkvDataManager.routeMode)

        controller.recreate()
        home = startHome(controller.get())
        // The recreated fragment reads the stored mode back, and its thumb must settle at the
        // global end, maxX.
        assertEquals(1, home.routeMode)
        idleUntil { home.modeSwitchThumb.translationX == maxX }

        // Global: the core gets only the proxy and direct domain rules of the getsys routing.
        home.binding!!.connectButton.performClick()
        runStartedService(home)
        // directConfigure holds the routing JSON the core was given.
        assertEquals(GLOBAL_ROUTING, YunbaoServiceManager.v2rayPoint.directConfigure)

        // Tapping "fast" while connected and confirming reconnects with the whole routing that getsys
        // built: the health-check host through the node, the API host and the bundled lists direct.
        home.binding!!.tvModeFast.performClick()
        // The new mode is stored at the tap, before the reconnect is confirmed.
        assertEquals(0, MmkvDataManager.routeMode)
        tapDialogButton(home, "ReconnectDialogFragment", R.id.tv_confirm)
        // Confirming the dialog stops the running session first, and the new session comes from
        // the next queued service intent.
        idleUntil { YunbaoServiceManager.v2rayPoint.isRunning == false }
        runStartedService(home)
        assertEquals(ROUTING, YunbaoServiceManager.v2rayPoint.directConfigure)
        disconnect(home)
    }

    @Test
    fun trialCountsDownToTheRegisterDialog_afterSignUpTheNextCountdownEndsInTheTrialExpiredDialog() {
        // Small rewards keep the countdowns short. An install_reward of 60 matches the 00:00:5x
        // text and the 61 seconds idled below.
        backend.data.addProperty("install_reward", 60)
        backend.data.addProperty("register_reward", 30)
        MmkvDataManager.primaryMmkv!!.encode("SELECTED_SERVER", NODE)
        ShadowVpnService.setPrepareResult(null)
        val home = startHome()
        idleUntil { MmkvDataManager.localEndTime > Utils.currentTimeSeconds() }
        val timeText = home.binding!!.vipTimeText

        // The first connection starts the install trial's countdown; at its end the VPN stops and
        // the register-trial dialog shows.
        home.binding!!.connectButton.performClick()
        runStartedService(home)
        // The text reaching 00:00:5x shows the countdown started from the 60-second trial.
        idleUntil { timeText.text.startsWith("00:00:5") }
        // Advancing the looper clock by 61 seconds passes the trial's end by one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        idleUntil { home.binding!!.connectionStatusText.text == app.getString(R.string.disconnected) }

        // "Register now" opens sign-up. The account's reward runs in the next connection's
        // countdown, whose end stops the VPN with the trial-expired dialog, leading to the plans.
        tapDialogButton(home, "RegisterRewardDialog", R.id.tv_confirm)
        val activity = home.requireActivity()
        val signup = shadowOf(activity).nextStartedActivityForResult
        // signUp from BackendTest completes the sign-up screen's intent with this number, so the
        // result handed back next is a new account.
        signUp("13800000001", signup.intent)
        shadowOf(activity).receiveResult(signup.intent, Activity.RESULT_OK, null)
        home.binding!!.connectButton.performClick()
        runStartedService(home)
        // The 100 simulated seconds outlast the register reward, so the countdown ends in the
        // trial-expired dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        tapDialogButton(home, "TrialExpiredDialog", R.id.tv_confirm)
        // Confirming the trial-expired dialog must start ProductActivity.
        assertEquals(ProductActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        idleUntil { home.binding!!.connectionStatusText.text == app.getString(R.string.disconnected) }
    }

    @Test
    fun aMemberWithNoTimeLeftGetsTheTrialExpiredDialogNotAConnection() {
        // The stand-in gives this install and this account no time.
        backend.data.addProperty("install_reward", 0)
        backend.data.addProperty("register_reward", 0)
        MmkvDataManager.primaryMmkv!!.encode("SELECTED_SERVER", NODE)
        val home = startHome()
        // A stored server end time above zero shows getsys has been answered for this install.
        idleUntil { MmkvDataManager.encryptedStore.getLong("SERVER_CODE_END_TIME", 0L) > 0 }
        signUp("13800000002")
        val end = MmkvDataManager.localEndTime
        // Waits for the real clock to pass the local end time, so no time is left when the button
        // is tapped.
        idleUntil { Utils.currentTimeSeconds() > end }

        home.binding!!.connectButton.performClick()
        // Cancelling the dialog must switch the bottom navigation to the share tab and start no
        // service.
        tapDialogButton(home, "TrialExpiredDialog", R.id.tv_cancel)
        val nav = home.requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation)
        assertEquals(R.id.nav_share, nav.selectedItemId)
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun autoMatchRowAsksForTheVpnPermission_refusedStaysDisconnected_allowedConnectsTheFastestLine() {
        val home = startHome()
        idleUntil { MmkvDataManager.localEndTime > Utils.currentTimeSeconds() }
        val activity = home.requireActivity()
        // The line list's auto-match row returns with trigger_speed_test.
        val autoMatch = autoMatchFromLineList()

        // The first round refuses VPN consent and checks that nothing starts. The second round
        // allows it, and the service that round started is run after the loop.
        for (allowed in listOf(false, true)) {
            // Home's line row opens the line list, which comes back from the auto-match row.
            home.binding!!.lineContainer.performClick()
            val lines = shadowOf(activity).nextStartedActivityForResult
            assertEquals(LineNodeActivity::class.java.name, lines.intent.component!!.className)
            // Passing autoMatch as the line list's result data is what makes Home ask for the VPN
            // permission.
            shadowOf(activity).receiveResult(lines.intent, Activity.RESULT_OK, autoMatch)
            idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val permission = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(permission.intent, if (allowed) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            if (!allowed) {
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(app.getString(R.string.disconnected), home.binding!!.connectionStatusText.text)
                assertNull(shadowOf(app).peekNextStartedService())
            }
        }
        runStartedService(home)
        // The node connected is expected to be the one recorded as fastest.
        assertEquals(MmkvDataManager.encryptedStore.getInt("FASTEST_NODE_ID", 0), MmkvDataManager.primaryMmkv!!.decodeInt("SELECTED_NODE_ID", 0))
        disconnect(home)
    }

    @Test
    fun aFriendSigningUpWithTheShareCodeMovesTheEndTimeByTheRewardedHours() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        startHome(controller.get())
        idleUntil { MmkvDataManager.localEndTime > Utils.currentTimeSeconds() }
        signUp("13800000003")
        // The member's first getsys keeps the invite baseline.
        controller.pause().resume()
        idleUntil { !MmkvDataManager.userMmkv!!.decodeString("RECOMMEND_INTERVAL_OWNER", "").isNullOrEmpty() }
        // This is the end time the friend's reward is measured against.
        val before = MmkvDataManager.localEndTime

        // A friend on another phone signs up with the member's share code.
        var friend: Result<*>? = null
        // The friend's request uses another uuid and phone number but the member's share code as
        // invite_code.
        LoginRepository.doSignup(RequestHelper.buildCommonParams(app).also {
            it["uuid"] = "friend-phone"; it["username"] = "13900000000"; it["password"] = "secret1"
            it["invite_code"] = MmkvDataManager.getShareCode()!!
        }, controller.get()).observeForever { friend = it }
        idleUntil { friend != null }
        assertTrue(friend!!.isSuccess)

        // The next getsys shows the reward in hours and grants that many hours.
        MmkvDataManager.clearMainRefreshTime()
        controller.pause().resume()
        idleUntil { controller.get().supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
            .childFragmentManager.findFragmentByTag("RecommendRewardDialogFragment") != null }
        // The end time must move by exactly the backend's invite_reward value.
        assertEquals(backend.data["invite_reward"].asLong, MmkvDataManager.localEndTime - before)
    }

    @Test
    fun aDeviceClockFarFromTheServersGetsTheSystemTimeDialogInsteadOfTheSync() {
        // A skew of 3,600,000 ms puts the backend's clock one hour away from the device's.
        backend.clockSkewMs = 3_600_000
        val home = startHome()
        idleUntil { home.childFragmentManager.findFragmentByTag("SystemTimeDialogFragment") != null }
        assertNull(home.childFragmentManager.findFragmentByTag("NoticeDialogFragment"))
        // With the time dialog shown, nothing is synced: there is no notice and localEndTime stays
        // 0.
        assertEquals(0L, MmkvDataManager.localEndTime)
    }

    @Test
    fun failedNodeCheckOffersChangeLine_theLinePickedThereConnectsFromHome() {
        // Health checks through the node fail from the start, so this connection never reaches
        // connected.
        backend.healthy = false
        MmkvDataManager.primaryMmkv!!.encode("SELECTED_SERVER", NODE)
        ShadowVpnService.setPrepareResult(null)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val home = startHome(main)
        idleUntil { MmkvDataManager.localEndTime > Utils.currentTimeSeconds() }
        // The app in front, as ProcessLifecycleOwner reports it on a device (it is attached to the
        // first test's application only).
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
        home.binding!!.connectButton.performClick()
        // The check is expected to stop the session before it connects, so the helper does not
        // wait for connected.
        runStartedService(home, awaitConnected = false)

        // The check through the node fails: the VPN stops and a snackbar offers another line, whose
        // action brings Home to the front and opens the line list from Home's line row.
        idleUntil { main.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        idleUntil { home.binding!!.connectionStatusText.text == app.getString(R.string.disconnected) }
        // The backend is made healthy again so the line picked next can connect.
        backend.healthy = true
        main.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // The intent the snackbar action started is handed back to the same MainActivity as a new
        // intent.
        controller.newIntent(shadowOf(main).nextStartedActivity)
        idleUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        val lines = shadowOf(main).nextStartedActivityForResult

        // Singapore (a single line) picked and confirmed: back on Home, which connects with its node.
        val list = Robolectric.buildActivity(LineNodeActivity::class.java, lines.intent).setup().get()
        // The lambda reads the list fragment's RecyclerView afresh at each call, since the
        // fragment and its binding may not exist yet.
        val rows = { list.lineViewPagerAdapter.listFragment?.binding?.recyclerView }
        // Adapter position 2 is the row picked, whose line is expected to carry node id 103.
        idleUntil { rows()?.findViewHolderForAdapterPosition(2) != null }
        rows()!!.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val fm = list.lineViewPagerAdapter.listFragment!!.childFragmentManager
        idleUntil { (fm.findFragmentByTag("ConnectDialogFragment") as DialogFragment?)?.dialog != null }
        (fm.findFragmentByTag("ConnectDialogFragment") as DialogFragment).requireDialog().findViewById<View>(R.id.tv_confirm).performClick()
        idleUntil { list.isFinishing }
        // The list's result code and intent are handed back to MainActivity as the answer to its
        // request.
        shadowOf(main).receiveResult(lines.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        runStartedService(home)
        assertEquals(103, MmkvDataManager.primaryMmkv!!.decodeInt("SELECTED_NODE_ID", 0))
        disconnect(home)
    }

    companion object {
        // The stand-in's API and health-check domains are both on 127.0.0.1; the rest is src/main/assets.
        const val ROUTING = """{"routing":{"domainStrategy":"IPIfNonMatch","rules":[""" +
            """{"type":"field","domain":["127.0.0.1"],"outboundTag":"proxy"},{"type":"field","domain":["127.0.0.1"],"outboundTag":"direct"},""" +
            """{"type":"field","domain":["baidu.com","qq.com","taobao.com"],"outboundTag":"direct"},""" +
            """{"type":"field","ip":["10.0.0.0/8","172.16.0.0/12","192.168.0.0/16"],"outboundTag":"direct"},""" +
            """{"type":"field","domain":["alipay.com","weixin.qq.com"],"outboundTag":"direct"}]}}"""
        /**
         * GLOBAL_ROUTING keeps the proxy rule and merges every direct domain into one rule. It
         * drops the private IP ranges that ROUTING sends direct.
         */
        const val GLOBAL_ROUTING = """{"routing":{"domainStrategy":"IPIfNonMatch","rules":[""" +
            """{"type":"field","domain":["127.0.0.1"],"outboundTag":"proxy"},""" +
            """{"type":"field","domain":["127.0.0.1","baidu.com","qq.com","taobao.com","alipay.com","weixin.qq.com"],"outboundTag":"direct"}]}}"""
        /**
         * This is the same freedom-only config as YunbaoVpnServiceTest.NODE, so connecting needs
         * no remote server.
         */
        const val NODE = """{"inbounds":[],"outbounds":[{"protocol":"freedom","settings":{}}]}"""
    }
}
