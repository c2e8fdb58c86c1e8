package com.belvafen.yfbpd

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.ui.line.LineNodeActivity
import com.belvafen.yfbpd.ui.login.SignupActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.StubBackend
import java.time.Duration

/**
 * Tests that run the app against the stand-in backend: it listens on 127.0.0.1 and the app's API
 * setting points at it.
 */
abstract class BackendTest {
    protected var backend = StubBackend()

    @Before
    fun startBackend() = serve(backend)

    @After
    fun stopBackend() = backend.stop()

    protected fun serve(server: StubBackend) {
        backend = server.also { it.start() }
        System.setProperty("yfbpd.api.base_url", server.url)
        ApiProvider.setActiveUrls(listOf(server.url))
    }

    /** Runs the main looper (and its clock) until done() holds; requests run on other threads. */
    protected fun idleUntil(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** Signs up on the sign-up screen (opened with the given intent); the screen closes with RESULT_OK. */
    protected fun signUp(user: String, intent: Intent = Intent(RuntimeEnvironment.getApplication(), SignupActivity::class.java)) {
        val signup = Robolectric.buildActivity(SignupActivity::class.java, intent).setup().get()
        signup.binding.etAccount.setText(user)
        signup.binding.etPassword.setText("secret1")
        signup.binding.btnSignup.performClick()
        idleUntil { signup.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(signup).resultCode)
    }

    /** The device has a network with internet access, which the power tap checks. */
    protected fun haveInternet() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Taps the auto-match row (row 0) of the line list the intent opens; returns the list's result. */
    protected fun autoMatchFromLineList(intent: Intent = Intent(RuntimeEnvironment.getApplication(), LineNodeActivity::class.java)): Intent {
        val list = Robolectric.buildActivity(LineNodeActivity::class.java, intent).setup().get()
        idleUntil { list.lineViewPagerAdapter.listFragment?.binding?.recyclerView?.findViewHolderForAdapterPosition(0) != null }
        list.lineViewPagerAdapter.listFragment!!.binding!!.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return shadowOf(list).resultIntent
    }
}
