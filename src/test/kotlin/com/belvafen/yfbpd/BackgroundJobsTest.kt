/*
 * Exercises three background paths of the app on Robolectric: the network monitor the application
 * starts, Firebase start driven by broadcasts, and the notification-permission flags a failed node
 * check leaves for MainActivity. Tests share one process, so each test first clears the
 * per-process state it reads (NetworkMonitor.INSTANCE, FirebaseInitializer, FirebaseApp). Work
 * done on other threads is awaited by polling the main looper with idleUntil.
 */
package com.belvafen.yfbpd

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.service.YunbaoServiceManager
import com.belvafen.yfbpd.service.YunbaoVpnService
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.MainActivity
import com.belvafen.yfbpd.ui.home.BroadcastViewModel
import com.belvafen.yfbpd.util.FirebaseInitializer
import com.belvafen.yfbpd.util.MessageUtil
import com.belvafen.yfbpd.util.NetworkMonitor
import com.belvafen.yfbpd.util.NodeHealthCheckPolicy
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
class BackgroundJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as YunbaoApplication
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)

    /**
     * Polls up to 200 times, idling the main looper and then sleeping 50 ms, so it gives up after
     * about 10 s of sleep.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /**
     * Builds a NetworkCapabilities carrying exactly the given capability flags, each added through
     * the shadow.
     */
    private fun capabilities(vararg capability: Int) = ShadowNetworkCapabilities.newInstance().also { caps ->
        capability.forEach { shadowOf(caps).addCapability(it) }
    }

    @Test
    fun networkMonitorStartedByTheAppFollowsTheDefaultNetwork() {
        // One monitor a process: the one an earlier test's app left is dropped and the app started anew.
        NetworkMonitor.INSTANCE = null
        // Calling onCreate again makes the app create a fresh monitor and register its network
        // callbacks.
        app.onCreate()
        val monitor = NetworkMonitor.INSTANCE!!
        val network = cm.activeNetwork!!
        // The system's side: the default network's changes reach the callbacks the app registered.
        fun change(event: (ConnectivityManager.NetworkCallback) -> Unit): Boolean? {
            shadowOf(cm).networkCallbacks.forEach(event)
            shadowOf(Looper.getMainLooper()).idle()
            return monitor.isNetworkAvailable.value
        }
        val internet = capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Internet alone counts as unavailable; the next step shows that VALIDATED is also needed
        // before the value turns true.
        assertEquals(false, change { it.onCapabilitiesChanged(network, internet) })
        val validated = capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        assertEquals(true, change { it.onCapabilitiesChanged(network, validated) })
        assertEquals(false, change { it.onLost(network) })
    }

    @Test
    fun firebaseStartsOnlyAfterTheVpnConnectedBroadcast() {
        // Firebase state is one a process: whatever an earlier test started is cleared.
        FirebaseInitializer.cancelInitialization()
        // The private isInitialized flag is set back to false by reflection, giving the test a
        // not-started state.
        FirebaseInitializer::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        FirebaseApp.clearInstancesForTest()
        // Gives the active network internet access, which leaves the broadcasts below as the only
        // thing the test varies.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        BroadcastViewModel(app).registerReceiver2()

        MessageUtil.sendToActivity(app, 41) {}
        MessageUtil.sendToActivity(app, 31) { putExtra("extra_is_emergency", true) }
        shadowOf(Looper.getMainLooper()).idle()
        // Neither message 41 nor message 31 with extra_is_emergency set has started Firebase.
        assertFalse(FirebaseInitializer.isInitialized())

        MessageUtil.sendToActivity(app, 31) {}
        idleUntil { FirebaseInitializer.isInitialized() }
        assertEquals(true, YunbaoApplication.launchStateLiveData.value)
        // Exactly one Firebase app exists, the default one.
        assertEquals(listOf(FirebaseApp.DEFAULT_APP_NAME), FirebaseApp.getApps(app).map { it.name })
    }

    @Test
    fun failedNodeCheckInTheBackgroundFlagsTheMissingPermissionWhichMainActivityAsksForOnce() {
        val backend = StubBackend()
        backend.start()
        System.setProperty("yfbpd.api.base_url", backend.url)
        ApiProvider.setActiveUrls(listOf(backend.url))
        // The stub now fails its health responses, so the node check run by the service fails.
        backend.healthy = false
        // A loop left running by an earlier test is stopped so that startV2Ray begins from a
        // stopped state.
        if (YunbaoServiceManager.v2rayPoint.isRunning) YunbaoServiceManager.v2rayPoint.stopLoop()
        MmkvDataManager.getPrimaryMmkv()!!.encode("SELECTED_SERVER", NODE)
        // The check domains are stored as a JSON list that holds only the stub's URL.
        MmkvDataManager.getPrimaryMmkv()!!.encode("HEALTH_CHECK_DOMAIN", NodeHealthCheckPolicy.gson.toJson(listOf(backend.url)))
        val user = MmkvDataManager.getUserMmkv()!!

        // No activity in front and no POST_NOTIFICATIONS grant: nothing can be posted, the flag is set.
        YunbaoServiceManager.startV2Ray(app)
        // Robolectric does not run started services by itself, so the intent startV2Ray sent is
        // built into the service and its start command is invoked.
        Robolectric.buildService(YunbaoVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idleUntil { user.decodeBool("NOTIFICATION_PERMISSION_NEEDED", false) }
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2001))

        // onCreate asks only on API 33 or later when NEEDED is true and PROMPTED is false; it sets
        // PROMPTED before launching the request.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        assertTrue(user.decodeBool("NOTIFICATION_PERMISSION_PROMPTED", false))
        // Asked once: the next start of the screen does not ask again.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).lastRequestedPermission)

        // The grant is handled by CompositeCallbacks: both flags go.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The keys are removed rather than set to false.
        assertFalse(user.containsKey("NOTIFICATION_PERMISSION_NEEDED"))
        assertFalse(user.containsKey("NOTIFICATION_PERMISSION_PROMPTED"))
        backend.stop()
    }

    companion object {
        /**
         * A minimal config with no inbounds and a single direct outbound.
         */
        const val NODE = """{"inbounds":[],"outbounds":[{"protocol":"freedom","settings":{}}]}"""
    }
}
