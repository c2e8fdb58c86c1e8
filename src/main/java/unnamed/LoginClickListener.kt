/*
 * Routes LoginActivity button clicks by kind: 0 opens the signup screen through loginLauncher, 1
 * closes the activity, and any other kind checks the password form and sends a login request. The
 * check reads the fragment on the visible pager page and acts only when it is a PwdLoginFragment.
 * Fields are checked in order, and the first bad one gets focus and an error message, so a login
 * request goes out only when every check passes.
 */
package unnamed

import android.content.Intent
import android.util.Patterns
import android.view.View
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.ui.login.PwdLoginFragment
import com.belvafen.yfbpd.ui.login.SignupActivity

class LoginClickListener(private val activity: LoginActivity, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                activity.loginLauncher.launch(Intent(activity, SignupActivity::class.java))
            }
            1 -> {
                activity.finish()
            }
            else -> {
                val pos = activity.binding.viewPager.currentItem
                // ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id, which
                // by default is the page position.
                val frag = activity.supportFragmentManager.findFragmentByTag("f$pos")
                if (frag is PwdLoginFragment) {
                    val user = frag.binding!!.etUsername.text?.trim().toString()
                    if (user.isEmpty()) {
                        frag.binding!!.etUsername.requestFocus()
                        frag.binding!!.etUsername.error = activity.getString(R.string.check_input_email)
                    } else {
                        var allowed = false
                        // An email address skips the length checks; any other name must be 4 to 60
                        // characters. For example, "bob" gets the 4-character error and "alice"
                        // passes.
                        if (Patterns.EMAIL_ADDRESS.matcher(user).matches()) {
                            allowed = true
                        } else if (user.length < 4) {
                            frag.binding!!.etUsername.requestFocus()
                            frag.binding!!.etUsername.error = activity.getString(R.string.check_username_4)
                        } else if (user.length > 60) {
                            frag.binding!!.etUsername.requestFocus()
                            frag.binding!!.etUsername.error = activity.getString(R.string.check_username_60)
                        } else {
                            allowed = true
                        }
                        if (allowed) {
                            val pwd = frag.binding!!.etPassword.text?.trim().toString()
                            // The password is trimmed before the checks, so surrounding spaces do
                            // not count toward the 6-character minimum.
                            if (pwd.isEmpty()) {
                                frag.binding!!.etPassword.requestFocus()
                                frag.binding!!.etPassword.error = activity.getString(R.string.input_login_pwd_tips)
                            } else if (pwd.length < 6) {
                                frag.binding!!.etPassword.requestFocus()
                                frag.binding!!.etPassword.error = activity.getString(R.string.check_pwd_length)
                            } else {
                                // The button is disabled before the request so another tap cannot
                                // send a second login; it is not re-enabled here.
                                activity.binding.btnLogin.isEnabled = false
                                activity.loginViewModel.requestLogin(user, pwd, "", "")
                            }
                        }
                    }
                }
            }
        }
    }
}
