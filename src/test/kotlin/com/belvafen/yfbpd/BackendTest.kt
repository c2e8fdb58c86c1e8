package com.belvafen.yfbpd

import android.os.Looper
import com.belvafen.yfbpd.network.ApiProvider
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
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
}
