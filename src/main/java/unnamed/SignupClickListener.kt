/*
 * Routes SignupActivity clicks by kind: 0 closes the screen, 1 checks the form and requests
 * signup, 2 shows or hides the password, and any other kind leaves the screen. Signup checks the
 * name first and then the password, using the same rules as the login form. The first failing
 * field gets focus and an error message, and the request is sent only when every check passes. The
 * password toggle relies on passwordVisible matching what the field currently shows.
 */
package unnamed

import android.content.Intent
import android.text.InputType
import android.util.Patterns
import android.view.View
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.ui.login.SignupActivity
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.showToast

class SignupClickListener(private val activity: SignupActivity, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                activity.finish()
            }
            1 -> {
                // On an emulator, only a toast is shown and no field is read or checked.
                if (activity.isEmulator) {
                    activity.showToast(activity.getString(R.string.emulator_detector))
                    return
                }
                val user = activity.binding.etAccount.text.trim().toString()
                val pwd = activity.binding.etPassword.text.trim().toString()
                val inviteCode = activity.binding.etInviteCode.text.trim().toString()
                // The invite code is saved before the checks, so it is kept even when the form is
                // rejected.
                activity.inviteCode = inviteCode
                if (user.isEmpty()) {
                    activity.binding.etAccount.requestFocus()
                    activity.binding.etAccount.error = activity.getString(R.string.check_input_email)
                } else {
                    var allowed = false
                    // Emails skip the length checks; other names need 4 to 60 characters, so "abc"
                    // fails and "abcd" passes.
                    if (Patterns.EMAIL_ADDRESS.matcher(user).matches()) {
                        allowed = true
                    } else if (user.length < 4) {
                        activity.binding.etAccount.requestFocus()
                        activity.binding.etAccount.error = activity.getString(R.string.check_username_4)
                    } else if (user.length > 60) {
                        activity.binding.etAccount.requestFocus()
                        activity.binding.etAccount.error = activity.getString(R.string.check_username_60)
                    } else {
                        allowed = true
                    }
                    if (allowed) {
                        if (pwd.isEmpty()) {
                            activity.binding.etPassword.requestFocus()
                            activity.binding.etPassword.error = activity.getString(R.string.input_login_pwd_tips)
                        } else if (pwd.length < 6) {
                            activity.binding.etPassword.requestFocus()
                            activity.binding.etPassword.error = activity.getString(R.string.check_pwd_length)
                        } else {
                            // The button is disabled so repeated taps cannot send a second signup
                            // while this one runs.
                            activity.binding.btnSignup.isEnabled = false
                            activity.loginViewModel.requestSignup(user, pwd, activity.inviteCode)
                            // The log prints the user name and invite code but masks the password.
                            LogUtils.info("doSignup requestSignup user:$user ,password:****** ,inviteCode:${activity.inviteCode}")
                        }
                    }
                }
            }
            2 -> {
                // passwordVisible true means the password is shown, so this branch hides it.
                if (activity.passwordVisible) {
                    activity.binding.etPassword.inputType = (InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    activity.binding.passwordToggle.setBackgroundResource(R.drawable.input_icon_eyeclose)
                } else {
                    activity.binding.etPassword.inputType = (InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    activity.binding.passwordToggle.setBackgroundResource(R.drawable.input_icon_eyeopen)
                }
                // Moves the cursor to the end of the text after the input type changes.
                activity.binding.etPassword.setSelection(activity.binding.etPassword.text.length)
                // The flag flips last, so it matches the state just applied and the next tap takes
                // the other branch.
                activity.passwordVisible = !activity.passwordVisible
            }
            else -> {
                // When opened from the home screen, the login screen is started before this one
                // closes; otherwise the screen just closes.
                if (activity.fromHomeFragment) {
                    activity.startActivity(Intent(activity, LoginActivity::class.java))
                    activity.finish()
                } else {
                    activity.finish()
                }
            }
        }
    }
}
