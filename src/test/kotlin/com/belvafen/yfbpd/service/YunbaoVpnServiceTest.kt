/*
 * These Robolectric tests drive YunbaoVpnService through YunbaoServiceManager.startV2Ray and
 * Utils.stopVService. A StubBackend is started before each test and stopped after it, and it
 * serves both the API (through the yfbpd.api.base_url property) and the health check (its URL
 * stored as HEALTH_CHECK_DOMAIN). The core behind YunbaoServiceManager.v2rayPoint is shared across
 * the process, so setUp stops any running loop before storing NODE as the selected server.
 * startNextService plays the system's part by building the service from the intent the app
 * started. idleUntil polls the main looper because the other work runs on other threads.
 */
package com.belvafen.yfbpd.service

import android.app.Notification
import android.os.Looper
import android.view.View
import java.util.concurrent.TimeUnit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.emergency.EmergencyNodeStore
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.BaseActivity
import com.belvafen.yfbpd.ui.home.BroadcastViewModel
import com.belvafen.yfbpd.util.NodeHealthCheckPolicy
import com.belvafen.yfbpd.util.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import stubs.backend.StubBackend

/**
 * This is an empty BaseActivity subclass, so the test has a front activity with BaseActivity's
 * behaviour, where the failure snackbar is expected to appear.
 */
class FrontActivity : BaseActivity()

@RunWith(RobolectricTestRunner::class)
@Config(application = YunbaoApplication::class)
class YunbaoVpnServiceTest {
    private val backend = StubBackend()
    private lateinit var app: YunbaoApplication

    @Before
    fun setUp() {
        backend.start()
        System.setProperty("yfbpd.api.base_url", backend.url)
        app = RuntimeEnvironment.getApplication() as YunbaoApplication
        // The core is one per process: a session an earlier test left running is stopped first.
        if (YunbaoServiceManager.v2rayPoint.isRunning) YunbaoServiceManager.v2rayPoint.stopLoop()
        MmkvDataManager.getPrimaryMmkv()!!.encode("SELECTED_SERVER", NODE)
        MmkvDataManager.getPrimaryMmkv()!!.encode("HEALTH_CHECK_DOMAIN", NodeHealthCheckPolicy.gson.toJson(listOf(backend.url)))
    }

    @After
    fun tearDown() = backend.stop()

    /** Runs the main looper until done() holds; the core, the health check and recovery use other threads. */
    private fun idleUntil(done: () -> Boolean) {
        // The loop runs at most 200 rounds of idling and a 50 ms sleep, roughly 10 seconds plus
        // idle time, before the test fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /** Does what the system does with the app's startService: creates the service and hands it the intent. */
    private fun startNextService(): YunbaoVpnService {
        // nextStartedService takes the intent off the shadow's queue, so each call consumes the
        // next start request.
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(YunbaoVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun normalSessionStartsLearnsTheCheckedNodeAnswersTheStatusQueryAndStops() {
        YunbaoServiceManager.startV2Ray(app)
        val service = startNextService()
        // The session's Process must already be running when the start command returns.
        assertTrue(service.process.isAlive)
        val title = shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)
        // The foreground notification's title is the connected text followed directly by the
        // free-line text.
        assertEquals(app.getString(R.string.connected) + app.getString(R.string.free_line), title)
        // The node is expected to be added to EmergencyNodeStore's repository after the check
        // through it. A health-check count above zero confirms the backend was actually queried.
        idleUntil { EmergencyNodeStore.repository.loadNodes().contains(NODE) }
        assertTrue(backend.healthChecks.get() > 0)

        // The status query (key 1) is answered with 11, which BroadcastViewModel relays to launch state.
        BroadcastViewModel(app).registerReceiver2()
        // Right after registering, the launch state is still false, and the relayed answer arrives
        // later.
        assertEquals(false, YunbaoApplication.launchStateLiveData.value)
        idleUntil { YunbaoApplication.launchStateLiveData.value == true }

        Utils.stopVService(app)
        idleUntil { YunbaoApplication.launchStateLiveData.value == false }
        assertFalse(YunbaoServiceManager.v2rayPoint.isRunning)
        // waitFor with a 5-second bound returns true only if the process has exited.
        assertTrue(service.process.waitFor(5, TimeUnit.SECONDS))
        assertTrue(shadowOf(service).notificationShouldRemoved)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun failedHealthCheckStopsTheVpnClearsTheFastestNodeAndShowsTheSnackbarInFront() {
        // From here on the backend fails health checks, so the check through the node is expected
        // to end the session.
        backend.healthy = false
        // This is a stored fastest node that the failed check is expected to remove.
        MmkvDataManager.encryptedStore.putString("FASTEST_NODE_DATA", NODE)
        val activity = Robolectric.buildActivity(FrontActivity::class.java).setup().get()
        // The app in front, as ProcessLifecycleOwner reports it on a device.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)

        YunbaoServiceManager.startV2Ray(app)
        val service = startNextService()
        idleUntil {
            // The snackbar's text view exists only while a snackbar is shown, so the wait needs
            // both the self-stop and that view.
            shadowOf(service).isStoppedBySelf && activity.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null
        }
        assertFalse(YunbaoServiceManager.v2rayPoint.isRunning)
        assertFalse(MmkvDataManager.encryptedStore.containsKey("FASTEST_NODE_DATA"))
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    companion object {
        /**
         * This config's only outbound is freedom, which sends traffic out directly, so the session
         * needs no remote server.
         */
        const val NODE = """{"inbounds":[],"outbounds":[{"protocol":"freedom","settings":{}}]}"""
    }
}
