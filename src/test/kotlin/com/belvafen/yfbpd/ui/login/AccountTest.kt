/*
 * Covers the account flows a user goes through, driven through the real screens under Robolectric
 * against the stub backend: sign up, log out, log in, change password and delete account. It also
 * checks the help links on the login screen and the checks that refuse a signup. Each test starts
 * as a guest because setUp removes the stored token. The helpers share one pattern: build a
 * screen, tap through it, and wait with idleUntil for the backend reply to show up on screen or in
 * MMKV. myTabRow only works while someone is logged in, so the main test calls it only after a
 * successful logIn.
 */
package com.belvafen.yfbpd.ui.login

import com.belvafen.yfbpd.BackendTest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.HomeFragment
import com.belvafen.yfbpd.ui.MainActivity
import com.belvafen.yfbpd.ui.menu.ChangePwdActivity
import com.belvafen.yfbpd.ui.menu.DeleteAccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = YunbaoApplication::class)
class AccountTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every test starts with no logged-in user, whatever an earlier test stored.
        MmkvDataManager.userMmkv!!.remove("USER_TOKEN")
    }

    private fun clickDialogConfirm(activity: FragmentActivity) {
        idleUntil { activity.supportFragmentManager.fragments.any { it is CommonDialogFragment } }
        // last() takes the newest dialog when more than one is showing.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<CommonDialogFragment>().last()
        dialog.requireView().findViewById<View>(R.id.tv_confirm).performClick()
    }

    /** Opens the My tab of a new main screen, clicks its row and returns the screen it starts. */
    private fun myTabRow(row: Int, confirm: Boolean = false): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Checks that a member is logged in before using a member-only row.
        assertEquals(app.getString(R.string.member, MmkvDataManager.getUserName()), myTabName(main))
        main.findViewById<View>(row).performClick()
        // Rows such as delete account ask first; confirm answers that first dialog.
        if (confirm) clickDialogConfirm(main)
        // The caller builds the target screen from this intent, so its extras reach that screen.
        return shadowOf(main).nextStartedActivity
    }

    /** Logs in through the login screen; true when the screen closed (logged in). */
    private fun logIn(user: String, pwd: String): Boolean {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The password page is looked up by its tag f0 once it exists.
        idleUntil { activity.supportFragmentManager.findFragmentByTag("f0") != null }
        val page = activity.supportFragmentManager.findFragmentByTag("f0") as PwdLoginFragment
        page.binding!!.etUsername.setText(user)
        page.binding!!.etPassword.setText(pwd)
        activity.binding.btnLogin.performClick()
        // The button is disabled at once, while the login request is in flight.
        assertFalse(activity.binding.btnLogin.isEnabled)
        // Finishing means the login worked; the button enabled again means it was refused.
        idleUntil { activity.isFinishing || activity.binding.btnLogin.isEnabled }
        return activity.isFinishing
    }

    private fun myTabName(main: MainActivity): CharSequence {
        main.bottomNavigationView.selectedItemId = R.id.nav_profile
        // Waits until the My tab's view exists before reading the name.
        idleUntil { main.findViewById<TextView>(R.id.tv_username) != null }
        return main.findViewById<TextView>(R.id.tv_username).text
    }

    @Test
    fun signUpLogOutLogInChangePasswordDeleteAccount() {
        val user = "13812345678"
        // Sign up: phone account, password, no invite code.
        val signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        signup.binding.etAccount.setText(user)
        signup.binding.etPassword.setText("secret1")
        signup.binding.btnSignup.performClick()
        // A successful signup finishes the screen with RESULT_OK, then the token and username are
        // stored.
        idleUntil { signup.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(signup).resultCode)
        assertTrue(MmkvDataManager.getUserToken()!!.isNotEmpty())
        assertEquals(user, MmkvDataManager.getUserName())

        // My tab shows the member; its log-out row asks, then clears the user and opens login.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals(app.getString(R.string.member, user), myTabName(main))
        main.findViewById<View>(R.id.ll_logout).performClick()
        // Logging out only happens after the confirm dialog is accepted.
        clickDialogConfirm(main)
        assertEquals("", MmkvDataManager.getUserToken())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Pause and resume refresh the My tab so it shows the guest text again.
        controller.pause().resume()
        assertEquals(app.getString(R.string.login_or_signup), myTabName(main))

        // A wrong password says so; the right one logs in.
        assertFalse(logIn(user, "wrong12"))
        // A refused login shows this toast and leaves the screen open.
        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast())
        assertTrue(logIn(user, "secret1"))
        assertEquals(user, MmkvDataManager.getUserName())

        // Change the password: the user is cleared and login opens with the name filled in.
        val change = Robolectric.buildActivity(ChangePwdActivity::class.java, myTabRow(R.id.ll_password)).setup().get()
        change.binding.etPassword.setText("secret2")
        change.binding.btnSubmit.performClick()
        idleUntil { change.isFinishing }
        // After the change, login is opened with the username given in extra_prefill_username.
        assertEquals(user, shadowOf(change).nextStartedActivity.getStringExtra("extra_prefill_username"))
        // The old password must now fail and the new one succeed.
        assertFalse(logIn(user, "secret1"))
        assertTrue(logIn(user, "secret2"))

        // Delete the account after confirming twice, the second time with the password; it can't log in afterwards.
        val deleteIntent = myTabRow(R.id.ll_delete_account, confirm = true)
        val delete = Robolectric.buildActivity(DeleteAccountActivity::class.java, deleteIntent).setup().get()
        delete.binding.etPassword.setText("secret2")
        delete.binding.btnDelete.performClick()
        clickDialogConfirm(delete)
        idleUntil { delete.isFinishing }
        assertEquals("", MmkvDataManager.getUserToken())
        // A deleted account cannot log in even with its last password.
        assertFalse(logIn(user, "secret2"))
    }

    @Test
    fun loginScreenForgotPasswordAndCustomerServiceOpenTheHelpPage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The getsys reply has been handled once Home shows its notice.
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        idleUntil { home.childFragmentManager.findFragmentByTag("NoticeDialogFragment") != null }
        // My tab → Log in / Sign up.
        assertEquals(app.getString(R.string.login_or_signup), myTabName(main))
        // As a guest, tapping the name starts login; that recorded intent is used to build
        // LoginActivity.
        main.findViewById<View>(R.id.tv_username).performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleUntil { login.supportFragmentManager.findFragmentByTag("f0")?.view != null }
        val page = login.supportFragmentManager.findFragmentByTag("f0") as PwdLoginFragment
        // Three links are checked: two on the login screen and one on its password page.
        for (link in listOf(login.binding.tvForgetPassword, login.binding.tvCustomerService, page.binding!!.tvCustomerService)) {
            link.performClick()
            // The launched intent carries the view intent in EXTRA_INTENT; that intent must open
            // the backend's help page.
            val opened = shadowOf(login).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_VIEW to "${backend.url}/page/help", opened.action to opened.dataString)
        }
    }

    @Test
    fun signUpRefusesAccountsThatAreNeitherPhoneNorEmailAndEmulators() {
        fun trySignup(account: String): SignupActivity =
            Robolectric.buildActivity(SignupActivity::class.java).setup().get().apply {
                binding.etAccount.setText(account)
                binding.etPassword.setText("secret1")
                binding.btnSignup.performClick()
                // The button stays enabled, so the refusal happens before any request is sent.
                assertTrue(binding.btnSignup.isEnabled)
            }
        trySignup("user1")
        // user1 is neither a phone number nor an email, so the format toast is shown.
        assertEquals("手机号邮箱格式不正确", ShadowToast.getTextOfLatestToast())
        // With an emulator-like build fingerprint, even a valid email is refused with
        // error_emulator.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic")
        trySignup("a@b.com")
        assertEquals(app.getString(R.string.error_emulator), ShadowToast.getTextOfLatestToast())
        // Neither refused attempt stored a token.
        assertEquals("", MmkvDataManager.getUserToken())
    }
}
