/*
 * Drives MainActivity as a guest through its bottom navigation under Robolectric, against the stub
 * backend that BackendTest provides. The test checks four things: which ViewPager page each bottom
 * item selects, that the tab indicator lines up under the selected item, that the My tab shows the
 * guest state, and what its VIP and share rows do. One local helper, assertIndicatorUnder, is
 * reused after each switch, so the order of selections also sets which item the indicator must
 * follow.
 */
package com.belvafen.yfbpd.ui

import com.belvafen.yfbpd.BackendTest
import android.view.View
import android.widget.TextView
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.product.ProductActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = YunbaoApplication::class)
class MainActivityTest : BackendTest() {
    @Test
    fun startsOnHome_bottomItemsSwitchPagesAndIndicator_myTabShowsGuestAndOpensRows() {
        // With no stored token the My tab must show the guest text and hide the account block, as
        // asserted further down.
        MmkvDataManager.userMmkv!!.remove("USER_TOKEN")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // Home opens on page 1, and the asserts below show that share is page 3 and profile is
        // page 0.
        assertEquals(1, activity.viewPager.currentItem)
        // The indicator is as wide as the selected bottom item and sits right under it on screen.
        fun assertIndicatorUnder(itemId: Int) {
            val item = activity.bottomNavigationView.findViewById<View>(itemId)
            assertTrue(item.width > 0)
            assertEquals(item.width, activity.tabIndicator.width)
            // Matching both the width and the on-screen x of the left edge means the indicator
            // covers exactly the item's span.
            assertEquals(IntArray(2).also(item::getLocationOnScreen)[0], IntArray(2).also(activity.tabIndicator::getLocationOnScreen)[0])
        }
        assertIndicatorUnder(R.id.nav_home)

        activity.bottomNavigationView.selectedItemId = R.id.nav_share
        // Idling 300 ms of looper time lets delayed main-thread work from the switch run before
        // page and positions are read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(3, activity.viewPager.currentItem)
        assertIndicatorUnder(R.id.nav_share)

        activity.bottomNavigationView.selectedItemId = R.id.nav_profile
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(0, activity.viewPager.currentItem)
        assertIndicatorUnder(R.id.nav_profile)
        assertEquals(activity.getString(R.string.login_or_signup), activity.findViewById<TextView>(R.id.tv_username).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_account_block).visibility)
        // The VIP row starts ProductActivity; nextStartedActivity returns the most recently
        // recorded launch.
        activity.findViewById<View>(R.id.ll_vip).performClick()
        assertEquals(ProductActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The share row starts no screen; instead it moves the pager back to the share page, page
        // 3.
        activity.findViewById<View>(R.id.ll_share).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(3, activity.viewPager.currentItem)
    }
}
