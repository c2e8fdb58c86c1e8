package unnamed

import android.content.Intent
import com.belvafen.yfbpd.ui.HomeFragment
import com.belvafen.yfbpd.ui.login.SignupActivity

/**
 * Stands in for the dialogs' own sign-up navigation when they are opened from Home: sign-up is
 * launched with from_home_fragment, and its RESULT_OK reloads Home (HomeResultCallback mode 1).
 * Mode 1 comes from the power tap, mode 2 from the end of the trial countdown.
 */
class ConfirmCallback(private val fragment: HomeFragment, mode: Int) : () -> Unit {
    override fun invoke() {
        fragment.signupLauncher.launch(
            Intent(fragment.requireContext(), SignupActivity::class.java).putExtra("from_home_fragment", true)
        )
    }
}
