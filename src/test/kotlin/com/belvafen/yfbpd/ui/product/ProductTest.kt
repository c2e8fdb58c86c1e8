/*
 * Drives the VIP purchase flow and the in-app web page end to end under Robolectric, with the app
 * talking to the test backend. The first test starts as a guest on the My tab and opens the plans
 * page. It registers an account through LoginRepository and is sent through a login prompt by the
 * pay button. It then opens the pay page, comes back unpaid to the payment dialog, marks the order
 * paid on the backend, and checks the VIP end time on the plans page, Home and the My tab. The
 * second test checks WebViewActivity's title, mixed-content setting, hand-off of app links to
 * other apps, and back-press through history.
 */
package com.belvafen.yfbpd.ui.product

import com.belvafen.yfbpd.BackendTest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.repository.LoginRepository
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.MainActivity
import com.belvafen.yfbpd.ui.WebViewActivity
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.ui.login.PwdLoginFragment
import com.belvafen.yfbpd.util.RequestHelper
import com.belvafen.yfbpd.util.TimeUtils
import com.belvafen.yfbpd.util.Utils
import java.net.URL
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = YunbaoApplication::class)
class ProductTest : BackendTest() {
    /**
     * Gives the root view of the DialogFragment added under the tag, or null while it is absent or
     * its view is not created yet, so it can serve directly as an idleUntil condition; a
     * non-dialog fragment under the tag would throw ClassCastException.
     */
    private fun FragmentActivity.dialog(tag: String): View? =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.view

    /**
     * Takes the next activity start that Robolectric recorded for from, asserts it targets A, and
     * returns the intent so the test can build that activity from it. Each call consumes one
     * recorded start, so calls must follow the order of starts, and it throws if nothing was
     * started.
     */
    private inline fun <reified A : Activity> started(from: Activity): Intent {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(A::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun guestLogsInFirst_paysUnpaidGetsPaymentDialog_thenPaidOrderMakesVip() {
        // setup() runs the activity through create, start and resume, so the bottom navigation and
        // its fragments exist before the tab switch.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A fresh install: the plans page opens before Home has cached any plans (getproducts after
        // getsys) and shows the server's plans when its own getproducts answers.
        main.bottomNavigationView.selectedItemId = R.id.nav_profile
        // The profile fragment's views appear only after the tab switch is processed, and clicking
        // ll_vip before that would throw.
        idleUntil { main.findViewById<View>(R.id.ll_vip) != null }
        main.findViewById<View>(R.id.ll_vip).performClick()
        val plansController = Robolectric.buildActivity(ProductActivity::class.java, started<ProductActivity>(main)).setup()
        val plans = plansController.get()
        lateinit var list: RecyclerView
        idleUntil {
            // FragmentStateAdapter tags each page's fragment "f" plus getItemId(position), so this
            // finds the fragment of page 0.
            val page = plans.supportFragmentManager.findFragmentByTag("f${plans.viewPagerAdapter.getItemId(0)}")
            list = page?.view?.findViewById(R.id.rv_list) ?: return@idleUntil false
            // Waits for the server's plan list (result) and for row 0 to be laid out, because
            // clicking a row needs its view holder.
            plans.viewPagerAdapter.result != null && list.findViewHolderForAdapterPosition(0) != null
        }
        assertEquals(3, list.adapter!!.itemCount) // two plans and the description row
        // An account, signed up through the register endpoint as SignupActivity's view model does.
        var signedUp: Result<*>? = null
        // Registers through the repository rather than the sign-up screen; observeForever needs no
        // LifecycleOwner, and the later login prompt shows that this sign-up leaves the app signed
        // out.
        LoginRepository.doSignup(RequestHelper.buildCommonParams(main).also {
            it["username"] = "buyer01"; it["password"] = "secret1"; it["invite_code"] = ""
        }, main).observeForever { signedUp = it }
        idleUntil { signedUp != null }
        assertTrue(signedUp!!.isSuccess)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping row 0 selects that plan, which the plans page records as order type 1.
        assertEquals(1, plans.pendingOrderType)

        // A guest is asked to log in first.
        plans.binding.btnPay.performClick()
        // With no login, the pay tap raises this prompt instead of the pay page; its tv_confirm
        // must start LoginActivity.
        idleUntil { plans.dialog("DailyDialogFragment") != null }
        plans.dialog("DailyDialogFragment")!!.findViewById<View>(R.id.tv_confirm).performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, started<LoginActivity>(plans)).setup().get()
        // Page "f0" is the password login fragment; its binding exists only once its view does,
        // hence the wait.
        idleUntil { login.supportFragmentManager.findFragmentByTag("f0")?.view != null }
        (login.supportFragmentManager.findFragmentByTag("f0") as PwdLoginFragment).binding!!.apply {
            etUsername.setText("buyer01"); etPassword.setText("secret1")
        }
        login.binding.btnLogin.performClick()
        // The activity finishes only after the login reply has been handled, so the token is
        // stored before the next pay tap.
        idleUntil { login.isFinishing }
        // Pausing and resuming re-runs the plans page's onResume, as coming back from
        // LoginActivity would, so it picks up the signed-in state.
        plansController.pause().resume()

        // Pay: the pay page opens with the plan's pay URL and the current token.
        plans.binding.btnPay.performClick()
        // This tap must now start WebViewActivity, not the login prompt.
        val payIntent = started<WebViewActivity>(plans)
        val payUrl = payIntent.getStringExtra("extra_url")!!
        // product=1 is the plan picked in row 0, and the token must be the one the login stored;
        // the URL doubles as the failure message.
        assertTrue(payUrl, payUrl.startsWith("${backend.url}/pay?product=1&") && "token=${MmkvDataManager.getUserToken()}" in payUrl)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, payIntent).setup().get()
        assertEquals(payUrl, shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // Robolectric's WebView loads nothing; the page's own request places the order.
        assertTrue(URL(payUrl).readText().contains("Order 1 for buyer01"))
        // With no history in the WebView, back finishes the pay page.
        web.onBackPressedDispatcher.onBackPressed()
        assertTrue(web.isFinishing)

        // Back unpaid: member sync (getuserinfo), payment dialog, no VIP.
        shadowOf(plans).receiveResult(payIntent, Activity.RESULT_CANCELED, null)
        idleUntil { plans.dialog("PaymentDialogFragment") != null }
        // Nothing is paid yet, so the stored membership keeps its defaults.
        assertFalse(MmkvDataManager.isPaid)
        assertEquals(0L, MmkvDataManager.vipEndTime)

        // Paid on the billing side; "paid" in the dialog syncs again.
        assertTrue(backend.markPaid("buyer01"))
        // The dialog's confirm button runs another member sync, and isPaid turns true only when
        // that sync reports the account paid.
        plans.dialog("PaymentDialogFragment")!!.findViewById<View>(R.id.tv_confirm).performClick()
        idleUntil { MmkvDataManager.isPaid }
        val end = MmkvDataManager.vipEndTime
        // The plan grants 30 days from the moment of payment, and the check allows up to a minute
        // to pass between markPaid and here: with now = 1000 s, end must fall in 2592940..2593000.
        assertTrue(end - Utils.currentTimeSeconds() in 30 * 86400L - 60..30 * 86400L)
        assertEquals("month", MmkvDataManager.vipType)
        // vipEndTime is in seconds, so it is multiplied by 1000 for Date before being put into the
        // vip_end_time text.
        val shown = String.format(plans.getString(R.string.vip_end_time), TimeUtils.fullDateTimeFormat.format(Date(end * 1000)))
        // Resuming again makes the plans page redraw tvVipEndTime from the stored end time.
        plansController.pause().resume()
        assertEquals(shown, plans.binding.tvVipEndTime.text.toString())
        // A member who taps pay again is told so, and no pay page opens.
        plans.binding.btnPay.performClick()
        // For a member, the pay tap shows CommonDialogFragment with this message; the null-safe
        // chain keeps the condition false until the dialog's text view exists.
        idleUntil { (plans.dialog(CommonDialogFragment.TAG)?.findViewById<TextView>(R.id.tv_message)?.text ?: "") ==
            plans.getString(R.string.you_are_already_a_premium_member_you_do_not_need_to_purchase_again_please_check_your_subscription_status_or_contact_support) }
        // peekNextStartedActivity does not consume the start, and null means the tap launched no
        // activity.
        assertNull(shadowOf(plans).peekNextStartedActivity())
        // Home and the My tab show the end time.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
            // A fresh MainActivity reads the stored end time: Home shows it through formatDate,
            // and the My tab shows it in the same format as the plans page.
            idleUntil { findViewById<TextView>(R.id.vip_time_text)?.text?.toString() == TimeUtils.formatDate(end * 1000) }
            bottomNavigationView.selectedItemId = R.id.nav_profile
            idleUntil { findViewById<TextView>(R.id.tv_expiry_date)?.text?.toString() == shown }
        }
    }

    /**
     * A minimal request for calling the WebViewClient directly; apart from the URL, each member
     * returns a fixed value: a main-frame GET with a gesture and no headers.
     */
    private fun request(link: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(link)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun webPageShowsTitle_handsPayLinksToTheirApps_backWalksHistory() {
        val page = "${backend.url}/page/help"
        // WebViewActivity takes the page from the extra_url extra and the heading from the
        // extra_title extra.
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("extra_url", page).putExtra("extra_title", "Help")
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val view = web.findViewById<WebView>(R.id.web_view)
        assertEquals("Help", web.findViewById<TextView>(R.id.title_view).text.toString())
        // lastLoadedUrl shows that setup loaded the URL given in the extra.
        assertEquals(page, shadowOf(view).lastLoadedUrl)
        // A secure (pay) page loads no plain-HTTP scripts or frames.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.settings.mixedContentMode)
        // Each app link must be intercepted (true) and handed to the system as an ACTION_VIEW
        // intent with the link as its data.
        for (link in listOf("alipays://platformapi/startApp?appId=20000067", "weixin://wap/pay?prepayid=1")) {
            assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request(link)))
            val app = shadowOf(web).nextStartedActivity
            // Comparing pairs checks both the action and the data in one assertion.
            assertEquals(Intent.ACTION_VIEW to link, app.action to app.dataString)
        }
        // An ordinary link stays in the page; back walks the history, then leaves.
        assertFalse(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request("$page/2")))
        // Robolectric's WebView loads nothing and keeps no history of its own: the page, then the link.
        shadowOf(view).pushEntryToHistory(page)
        // History now holds two entries, with page/2 current.
        shadowOf(view).pushEntryToHistory("$page/2")
        // With an entry to go back to, the first back calls goBack instead of finishing.
        web.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        // The shadow's goBack moves the current history item back to the first page.
        assertEquals(page, view.copyBackForwardList().currentItem!!.url)
        assertFalse(web.isFinishing)
        // At the first entry there is nothing to go back to, so this back finishes the activity.
        web.onBackPressedDispatcher.onBackPressed()
        assertTrue(web.isFinishing)
    }
}
