/*
 * Handles taps on the home screen's route and power controls, with the action chosen by the mode
 * fixed at construction. Mode 0 and any mode outside 1 to 3 toggle the route mode outright. Modes
 * 1 and 2 toggle only when routeMode is not already 0 or 1 respectively, and mode 3 runs the
 * power-button flow.
 */
package unnamed

import android.view.View
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.network.EmergencyVpnRecoveryCoordinator
import com.belvafen.yfbpd.ui.HomeFragment
import com.belvafen.yfbpd.util.Utils
import com.belvafen.yfbpd.util.isNetworkAvailable
import com.belvafen.yfbpd.util.stopVService
import com.belvafen.yfbpd.util.checkVipStatusAndShowDialog

/* More Fragment callbacks */
class HomeModeClickListener(
    private val fragment: HomeFragment,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                fragment.switchMode()
            }

            1 -> {
                if (fragment.routeMode != 0) {
                    fragment.switchMode()
                }
            }

            2 -> {
                if (fragment.routeMode != 1) {
                    fragment.switchMode()
                }
            }

            3 -> {
                // While the emergency recovery UI state is true, the tap does nothing, not even
                // stopping the animation.
                if (EmergencyVpnRecoveryCoordinator.uiState.value) {
                    return
                }
                fragment.buttonAnimationManager.stopBreathingAnimation()
                if (!fragment.requireContext().isNetworkAvailable()) {
                    Toaster.show(R.string.toast_network_unavailable)
                    // With no network, the breathing animation stopped above is restarted with a
                    // flag matching the current launch state, and nothing else happens.
                    fragment.buttonAnimationManager.startBreathingAnimation(
                        fragment.powerStatus,
                        fragment.powerIcon,
                        YunbaoApplication.launchStateLiveData.value == true,
                    )
                } else if (YunbaoApplication.launchStateLiveData.value == true) {
                    // If the VPN is running, the tap disconnects it.
                    stopVService(fragment.requireContext())
                } else {
                    // Utils.isVipExpired is true while VIP, trial or local time is left: the tap
                    // then connects. Otherwise the VIP check dialog runs with ConfirmCallback mode 1.
                    if (Utils.isVipExpired()) {
                        fragment.showRegisterDialog()
                    } else {
                        fragment.requireContext().checkVipStatusAndShowDialog(
                            fragment.childFragmentManager,
                            ConfirmCallback(fragment, 1),
                        )
                    }
                }
            }

            else -> {
                fragment.switchMode()
            }
        }
    }
}
