/*
 * Exercises the Share and Navigation tabs of MainActivity under Robolectric, with native graphics
 * so bitmaps have real pixels, against the stub backend of BackendTest. The share tests check four
 * things: that the QR image decodes to the invite URL, that copying puts the share text and URL on
 * the clipboard, that sending to a friend goes out as a PNG chooser, and that the invite figures
 * follow whichever account is logged in. The navigation tests list each category's sites and then
 * follow "connect and open" into Home: the VPN permission, the service start and the ACTION_VIEW
 * of the site. A second path covers the case with no line chosen, which goes through the line
 * picker first. Every MainActivity controller built here is recorded in screens so tearDown can
 * destroy it.
 */
package com.belvafen.yfbpd.ui

import com.belvafen.yfbpd.BackendTest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.model.LoginUser
import com.belvafen.yfbpd.model.NavigationCategory
import com.belvafen.yfbpd.model.NavigationWebsite
import com.belvafen.yfbpd.repository.LoginRepository
import com.belvafen.yfbpd.service.YunbaoVpnService
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.line.LineNodeActivity
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.ui.login.PwdLoginFragment
import com.belvafen.yfbpd.ui.navigation.NavigationFragment
import com.belvafen.yfbpd.util.RequestHelper
import com.belvafen.yfbpd.util.Utils
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
@Config(application = YunbaoApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareNavigationTest : BackendTest() {
    /**
     * Read on each access, so it always gives the application of the current Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication() as YunbaoApplication
    /**
     * Filled by openTab and the invite test; tearDown pauses, stops and destroys each entry.
     */
    private val screens = ArrayList<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        haveInternet()
    }

    @After
    fun tearDown() {
        // A screen left running would still observe the app-wide connection state in the next test.
        screens.forEach { it.pause().stop().destroy() }
    }

    /** Opens a tab once Home's getsys has given this device its trial time, which the power tap checks. */
    private fun openTab(item: Int): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get().apply {
            idleUntil { MmkvDataManager.localEndTime > Utils.currentTimeSeconds() }
            // Selecting the item and then idling the main looper creates the tab's fragment before
            // callers look it up.
            bottomNavigationView.selectedItemId = item
            shadowOf(Looper.getMainLooper()).idle()
        }

    @Test
    fun shareTabShowsTheInviteQrCodeAndCode_copyPutsTheShareTextOnTheClipboard() {
        val main = openTab(R.id.nav_share)
        // single() fails if the ShareFragment is absent or present twice.
        val share = main.supportFragmentManager.fragments.filterIsInstance<ShareFragment>().single()
        // shareUrl stays empty until the share reply is handled, so the test waits instead of
        // reading it at once.
        idleUntil { share.shareUrl.isNotEmpty() }
        assertTrue(share.shareUrl.startsWith("${backend.url}/page/invite?code="))
        val code = Uri.parse(share.shareUrl).getQueryParameter("code")!!
        // share_code is a format string with one slot, filled with the code taken from the URL.
        assertEquals(app.getString(R.string.share_code).format(code), share.binding.shareCode.text.toString())
        val qr = (share.binding.shareQrCode.drawable as BitmapDrawable).bitmap
        // getPixels fills the array row by row with ARGB ints, using a stride of one image width.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // The image holds just the code (on a plain background): read as such, since ZXing's finder search
        // misses some flawless codes.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))),
            mapOf(DecodeHintType.PURE_BARCODE to true))
        // The decoded text must be the whole invite URL, not just the code.
        assertEquals(share.shareUrl, decoded.text)

        share.binding.shareCopy.performClick()
        // Copy first shows a CommonDialogFragment; the clipboard is only written once its
        // tv_confirm is clicked.
        idleUntil { main.supportFragmentManager.fragments.any { it is CommonDialogFragment } }
        main.supportFragmentManager.fragments.filterIsInstance<CommonDialogFragment>().single()
            .requireView().findViewById<TextView>(R.id.tv_confirm).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // The clip is the share text and the URL joined by one newline.
        assertEquals("${share.shareContent}\n${share.shareUrl}", clip.toString())
        assertTrue(share.shareContent.contains(code))

        // The QR image goes out through the FileProvider.
        share.binding.shareFriend.performClick()
        var sent: Intent? = null
        // Each nextStartedActivity call takes one recorded launch, so other launches are dropped
        // until a chooser wrapping an image/png intent appears.
        idleUntil { sent = shadowOf(main).nextStartedActivity; sent?.action == Intent.ACTION_CHOOSER && sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.type == "image/png" }
        val stream = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // This must be the app's FileProvider authority so the receiving app can read the image
        // through a content URI.
        assertEquals("com.belvafen.yfbpd.fileprovider", stream.authority)
    }

    @Test
    fun shareTabShowsTheInviteCountAndRewardTimeOfTheAccountLoggedIn() {
        // The controller is kept so the screen can be paused and resumed after the second login.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }
        val main = controller.get()
        // Signs up on another phone (its uuid) through the register endpoint; returns the share code.
        fun signUp(user: String, phone: String, invite: String = ""): String {
            var reply: Result<LoginUser?>? = null
            LoginRepository.doSignup(RequestHelper.buildCommonParams(main).also {
                // Each call uses a different uuid, so every account signs up from its own device;
                // an empty invite_code means no inviter.
                it["uuid"] = phone; it["username"] = user; it["password"] = "secret1"; it["invite_code"] = invite
            }, main).observeForever { reply = it }
            idleUntil { reply != null }
            // getOrThrow throws if the signup failed; the account's share code is read from
            // userInfo.
            return reply!!.getOrThrow()!!.result.userInfo.code
        }
        fun logIn(user: String) {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            // The fragment tagged f0 must have a view before its binding is filled in.
            idleUntil { login.supportFragmentManager.findFragmentByTag("f0")?.view != null }
            (login.supportFragmentManager.findFragmentByTag("f0") as PwdLoginFragment).binding!!.apply {
                etUsername.setText(user); etPassword.setText("secret1")
            }
            login.binding.btnLogin.performClick()
            // The login screen finishes only on a successful login, so this wait is also the
            // success check.
            idleUntil { login.isFinishing }
        }
        // A invites a friend, who signs up with A's code; B invites no one.
        val codeA = signUp("inviter01", "phone-a")
        signUp("friend01", "phone-f", codeA)
        val codeB = signUp("other01", "phone-b")

        logIn("inviter01")
        main.bottomNavigationView.selectedItemId = R.id.nav_share
        shadowOf(Looper.getMainLooper()).idle()
        val share = main.supportFragmentManager.fragments.filterIsInstance<ShareFragment>().single()
        val shown = { share.binding.recommendNumber.text.toString() to share.binding.recommendTime.text.toString() }
        // A URL ending in A's code shows that the share reply for A has been applied.
        idleUntil { share.shareUrl.endsWith("code=$codeA") }
        // The reward time reads 24 for one day, so it is shown in hours.
        assertEquals("1" to "24", shown()) // one friend, one day of reward

        // B logs in on this phone and comes back to the tab: B's own figures, from B's share reply.
        logIn("other01")
        // Resuming is what the test relies on to make the tab fetch again for the new user;
        // otherwise the URL would keep A's code and the wait would not end.
        controller.pause().resume()
        idleUntil { share.shareUrl.endsWith("code=$codeB") }
        // B invited nobody, so both the count and the hours are zero.
        assertEquals("0" to "0", shown())
    }

    private fun navigationTab(main: MainActivity) =
        main.supportFragmentManager.fragments.filterIsInstance<NavigationFragment>().single()

    /**
     * Only the children laid out on screen are read, not all adapter items; this is why the test
     * asks for an 800dp-tall screen.
     */
    private fun RecyclerView.titles() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }

    /** Clicks a card of the Navigation tab and answers the VPN prompt with "connect and open". */
    private fun connectAndOpen(nav: NavigationFragment) {
        // Clicks the first card shown; both tests then expect the site opened to be the first
        // Social site.
        nav.view!!.findViewById<RecyclerView>(R.id.website_list).getChildAt(0).findViewById<View>(R.id.card).performClick()
        // The VPN prompt is shown in the fragment's child fragment manager under the tag
        // VpnConnectDialog.
        idleUntil { nav.childFragmentManager.findFragmentByTag("VpnConnectDialog") != null }
        (nav.childFragmentManager.findFragmentByTag("VpnConnectDialog") as CommonDialogFragment)
            .requireView().findViewById<TextView>(R.id.tv_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    @Config(qualifiers = "h800dp") // all four cards of a category on screen
    fun navigationTabListsEachCategory_connectAndOpenConnectsWithTheChosenLineThenOpensTheSite() {
        // A line chosen in the line list: its node, id and line info.
        MmkvDataManager.primaryMmkv!!.encode("SELECTED_SERVER", HomeFragmentTest.NODE)
        MmkvDataManager.primaryMmkv!!.encode("SELECTED_NODE_ID", 101)
        // Stored in the same pipe-separated form that picking Tokyo 01 in the line list writes.
        MmkvDataManager.userMmkv!!.encode("USE_SERVER_INFO", "1|Japan|81|Tokyo 01")

        val main = openTab(R.id.nav_navigation)
        val nav = navigationTab(main)
        val list = nav.view!!.findViewById<RecyclerView>(R.id.website_list)
        // Social is clicked last, so connectAndOpen afterwards clicks Social's first card.
        for ((tab, category) in listOf(R.id.tab_video to NavigationCategory.VIDEO, R.id.tab_news to NavigationCategory.NEWS,
                R.id.tab_other to NavigationCategory.OTHER, R.id.tab_social to NavigationCategory.SOCIAL)) {
            nav.view!!.findViewById<TextView>(tab).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val sites = NavigationWebsite.getWebsitesForCategory(category)
            // Titles must appear in the order getWebsitesForCategory returns them.
            assertEquals(sites.map { app.getString(it.nameResId) }, list.titles())
            // Each of the four cards must show as many tag views as its site has tags; this
            // assumes four sites per category.
            assertEquals(sites.map { it.tags.size }, (0 until 4).map { list.getChildAt(it).findViewById<ViewGroup>(R.id.tag_container).childCount })
        }

        connectAndOpen(nav)
        homeConnectsThenOpensTheSite(main)
    }

    /** Home takes over and connects: the VPN permission is granted, the service runs, then the site opens. */
    private fun homeConnectsThenOpensTheSite(main: MainActivity) {
        // Waits for Home (page 1) and for a start-for-result, which is the VPN permission request.
        idleUntil { main.viewPager.currentItem == 1 && shadowOf(main).peekNextStartedActivityForResult() != null }
        val permission = shadowOf(main).nextStartedActivityForResult
        // Returning RESULT_OK to that request counts as the permission being granted.
        shadowOf(main).receiveResult(permission.intent, Activity.RESULT_OK, null)
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        // Robolectric only records started services, so the service is built from the recorded
        // intent and its onStartCommand is run by hand.
        Robolectric.buildService(YunbaoVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        var opened: Intent? = null
        // generateSequence ends at the first null, so all pending launches are drained while
        // looking for the ACTION_VIEW.
        idleUntil { opened = generateSequence { shadowOf(main).nextStartedActivity }.find { it.action == Intent.ACTION_VIEW }; opened != null }
        assertEquals(NavigationWebsite.getWebsitesForCategory(NavigationCategory.SOCIAL)[0].url, opened!!.dataString)
        // Tapping connect again should disconnect; the wait for the launch state to drop keeps a
        // live connection from reaching the next test.
        main.findViewById<View>(R.id.connect_button).performClick()
        idleUntil { YunbaoApplication.launchStateLiveData.value != true }
    }

    @Test
    fun connectAndOpenWithoutALineOpensTheLinePicker_itsAutoMatchRowConnectsTheFastestLineAndOpensTheSite() {
        // No line chosen and no auto-match.
        val main = openTab(R.id.nav_navigation)
        connectAndOpen(navigationTab(main))
        // The picker must already have been started for a result when connectAndOpen returns.
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(LineNodeActivity::class.java.name, picker.intent.component!!.className)
        val site = NavigationWebsite.getWebsitesForCategory(NavigationCategory.SOCIAL)[0]
        // The site URL is saved under PENDING_NAVIGATION_URL so it can be opened once a line is
        // chosen.
        assertEquals(site.url, MmkvDataManager.primaryMmkv!!.decodeString("PENDING_NAVIGATION_URL"))

        // The picker's auto-match row: Home searches the fastest line and connects with it.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, autoMatchFromLineList(picker.intent))
        homeConnectsThenOpensTheSite(main)
        // Auto-match must have stored a real node id; 0 is the default when none is stored.
        assertTrue(MmkvDataManager.primaryMmkv!!.decodeInt("SELECTED_NODE_ID", 0) > 0)
    }
}
