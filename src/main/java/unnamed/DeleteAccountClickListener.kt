/*
 * Handles the clicks on the account-deletion screen, and the constructor's type decides what each
 * click does. The toggle reads and writes the activity's passwordVisible flag and the password
 * field in its binding, so it relies on that flag matching the field's current input type. The
 * deletion path checks the typed password locally. Only then does it hand the password to
 * DeleteAccountConfirmListener inside a dialog, and that listener decides what confirming does.
 */
package unnamed

import android.text.InputType
import android.view.View
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.ui.menu.DeleteAccountActivity
import com.belvafen.yfbpd.ui.menu.DeleteAccountConfirmListener

// Click listener for DeleteAccountActivity: type 0 closes, type 1 toggles password visibility, others confirm deletion
class DeleteAccountClickListener(private val activity: DeleteAccountActivity, private val type: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> {
                activity.finish()
            }
            1 -> {
                // Toggle password visibility
                if (activity.passwordVisible) {
                    // The password is shown at the moment, so this switches it back to the masked
                    // variation with the closed-eye icon.
                    activity.binding.etPassword.inputType = 
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    activity.binding.passwordToggle.setBackgroundResource(R.drawable.input_icon_eyeclose)
                } else {
                    activity.binding.etPassword.inputType = 
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    activity.binding.passwordToggle.setBackgroundResource(R.drawable.input_icon_eyeopen)
                }
                // Moves the cursor to the end of the current text after the input type is
                // replaced.
                activity.binding.etPassword.setSelection(activity.binding.etPassword.text.length)
                // The flag is flipped only after the field is updated, so the branch above always
                // acts on the state before this click.
                activity.passwordVisible = !activity.passwordVisible
            }
            else -> {
                // The password is read again on each click, so edits made after a failed check are
                // used.
                val password = activity.binding.etPassword.text.toString()
                
                when {
                    password.isEmpty() -> {
                        activity.binding.etPassword.requestFocus()
                        activity.binding.etPassword.error = activity.getString(R.string.input_login_pwd_tips)
                    }
                    // For example, a 5-character entry gets the length error, while 6 or more
                    // characters reach the dialog.
                    password.length < 6 -> {
                        activity.binding.etPassword.requestFocus()
                        activity.binding.etPassword.error = activity.getString(R.string.check_pwd_length)
                    }
                    else -> {
                        // Show confirmation dialog
                        val deleteDialog = CommonDialogFragment.newInstance(
                            activity.getString(R.string.dialog_title),
                            activity.getString(R.string.delete_account_msg),
                            activity.getString(R.string.cancel),
                            activity.getString(R.string.confirm),
                            DeleteAccountConfirmListener(activity, password)
                        )
                        // Nothing is deleted at this point; the dialog only passes the password on
                        // to its confirm listener.
                        deleteDialog.show(activity.supportFragmentManager, "DeleteAccountDialogFragment")
                    }
                }
            }
        }
    }
}
