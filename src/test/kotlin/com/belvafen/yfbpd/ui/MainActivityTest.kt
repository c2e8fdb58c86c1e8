package com.belvafen.yfbpd.ui

import android.view.View
import android.widget.TextView
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.ui.product.ProductActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = YunbaoApplication::class)
class MainActivityTest {
    private val backend = StubBackend()

    @Before
    fun setUp() {
        backend.start()
        System.setProperty("yfbpd.api.base_url", backend.url)
        ApiProvider.setActiveUrls(listOf(backend.url))
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun startsOnHome_bottomItemsSwitchPagesAndIndicator_myTabShowsGuestAndOpensRows() {
        MmkvDataManager.userMmkv!!.remove("USER_TOKEN")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(1, activity.viewPager.currentItem)
        val tabWidth = activity.tabWidth
        assertEquals(tabWidth.toFloat(), activity.tabIndicator.translationX)

        activity.bottomNavigationView.selectedItemId = R.id.nav_share
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(3, activity.viewPager.currentItem)
        assertEquals(3f * tabWidth, activity.tabIndicator.translationX)

        activity.bottomNavigationView.selectedItemId = R.id.nav_profile
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(0, activity.viewPager.currentItem)
        assertEquals(0f, activity.tabIndicator.translationX)
        assertEquals(activity.getString(R.string.login_or_signup), activity.findViewById<TextView>(R.id.tv_username).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_account_block).visibility)
        activity.findViewById<View>(R.id.ll_vip).performClick()
        assertEquals(ProductActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.ll_share).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(3, activity.viewPager.currentItem)
    }

    @Test
    fun logoutRow_confirmLabelledButtonLogsOut() {
        MmkvDataManager.setUserToken("t")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.bottomNavigationView.selectedItemId = R.id.nav_profile
        ShadowLooper.idleMainLooper()
        activity.findViewById<View>(R.id.ll_logout).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog") as CommonDialogFragment
        dialog.requireView().findViewById<TextView>(R.id.tv_confirm).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("", MmkvDataManager.getUserToken().orEmpty())
    }
}
