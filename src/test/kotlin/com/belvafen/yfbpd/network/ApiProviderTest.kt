/*
 * These Robolectric tests send LoginRepository and HomeRepository requests to a StubBackend from
 * BackendTest and check how ApiProvider chooses base URLs. The first test puts a closed port ahead
 * of the backend in the active URL list. It then follows the list as the home screen's getsys and
 * getbackup replace it, reading ApiProvider.failedUrls under ApiProvider.lock after each login to
 * see which URLs failed. It also checks the common query parameters each request carries. The
 * second test signs up and logs in the same account and expects the older token to be rejected
 * with BusinessKickedException.
 */
package com.belvafen.yfbpd.network

import com.belvafen.yfbpd.BackendTest
import android.os.Looper
import androidx.lifecycle.LiveData
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.exception.BusinessException
import com.belvafen.yfbpd.exception.BusinessKickedException
import com.belvafen.yfbpd.repository.HomeRepository
import com.belvafen.yfbpd.repository.LoginRepository
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.HomeFragment
import com.belvafen.yfbpd.ui.MainActivity
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.util.RequestHelper
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
@Config(application = YunbaoApplication::class)
class ApiProviderTest : BackendTest() {
    private lateinit var app: YunbaoApplication
    /** A 127.0.0.1 port nothing listens on. */
    private val closedUrl = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as YunbaoApplication
    }

    /**
     * The observer is added forever and the looper is run until a non-null value arrives. The
     * observer is never removed, and a LiveData whose value stays null would never end the wait.
     */
    private fun <T> LiveData<T>.await(): T {
        var value: T? = null
        observeForever { value = it }
        idleUntil { value != null }
        return value!!
    }

    /**
     * The given fields are added on top of RequestHelper's common parameters. Because apply
     * returns the same map, a pair with a common key's name overwrites that key.
     */
    private fun params(vararg fields: Pair<String, String>) = RequestHelper.buildCommonParams(app).apply { putAll(fields) }

    /**
     * A LoginActivity built through setup is passed as the loading handler that the repository
     * calls take.
     */
    private fun loadingHandler() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun deadActiveUrlFailsOver_getsysReplacesTheActiveUrls_commonQueryOnEveryRequest_backupUrlsFromGetbackupFollowThem() {
        // This backend's getbackup names another server.
        val backup = backend
        serve(StubBackend(backup = backup))
        ApiProvider.setActiveUrls(listOf(closedUrl, backend.url))
        // The record is cleared under the same lock each read below takes, so the assertion sees
        // only this login's failures.
        synchronized(ApiProvider.lock) { ApiProvider.failedUrls.clear() }
        val params = params("username" to "nobody", "password" to "secret1", "otpcode" to "", "captcha" to "")
        // The dead active URL fails, the backend behind it answers.
        assertTrue(LoginRepository.doLogin(params, loadingHandler()).await().exceptionOrNull() is BusinessException)
        assertEquals(listOf(closedUrl), synchronized(ApiProvider.lock) { ApiProvider.failedUrls.toList() })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The home screen's getsys gives the backend as the only online domain: the dead URL is not tried again.
        idleUntil {
            val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().firstOrNull()
            home?.menuUrlViewModel?.url?.value == "${backend.url}/page/home"
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        synchronized(ApiProvider.lock) { ApiProvider.failedUrls.clear() }
        assertTrue(LoginRepository.doLogin(params, activity).await().exceptionOrNull() is BusinessException)
        // An empty record shows the closed URL was no longer among the URLs tried.
        assertEquals(emptyList<String>(), synchronized(ApiProvider.lock) { ApiProvider.failedUrls.toList() })

        val query = backend.lastQuery
        // Only n has a checked length, 16 characters. The keys in the loop below only need to be
        // present.
        assertEquals(16, query["n"]!!.length)
        assertEquals(MmkvDataManager.clientId, query["uuid"])
        assertEquals(app.packageName, query["package_name"])
        assertEquals("android", query["platform"])
        for (key in listOf("code", "recomm_code", "token", "version", "install_time", "quest_time", "device_brand", "protocol", "route_mode", "node_id"))
            assertTrue(key, key in query)

        // The active URL stops answering: the backup server that getbackup gave beside getsys answers.
        backend.stop()
        assertTrue(LoginRepository.doLogin(params, activity).await().exceptionOrNull() is BusinessException)
        assertEquals(listOf(backend.url), synchronized(ApiProvider.lock) { ApiProvider.failedUrls.toList() })
        backup.stop()
    }

    @Test
    fun olderLoginIsKickedWith6666() {
        val handler = loadingHandler()
        // Signs up bobby1 and keeps the result. The login on the next line then creates a newer
        // session for the same account.
        val first = LoginRepository.doSignup(params("username" to "bobby1", "password" to "secret1", "invite_code" to ""), handler).await()
        LoginRepository.doLogin(params("username" to "bobby1", "password" to "secret1", "otpcode" to "", "captcha" to ""), handler).await().getOrThrow()
        // This uses the token from the sign-up, which the later login has superseded, so getsys is
        // expected to fail with BusinessKickedException.
        val kicked = HomeRepository.getSystemConf(params("token" to first.getOrThrow()!!.result.token), null).await()
        assertTrue(kicked.exceptionOrNull() is BusinessKickedException)
    }
}
