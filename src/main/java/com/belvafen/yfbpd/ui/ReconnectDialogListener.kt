/*
 * Handles the reconnect dialog's buttons. onCancel restarts the connection: it shows the
 * connecting state, stops the service, waits, checks for a selected server, then posts a delayed
 * main-thread task. onConfirm toggles the route mode between 0 and 1, saves it, and slides the
 * mode-switch thumb to the matching end.
 */
package com.belvafen.yfbpd.ui

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.network.EmergencyVpnRecoveryCoordinator
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.util.Utils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.HomeFragmentTask

class ReconnectDialogListener(
    private val fragment: HomeFragment
) : CommonDialogFragment.DialogClickListener {

    // The confirm-labelled button calls onCancel (unnamed.DialogButtonClickListener).
    override fun onCancel() {
        // Does nothing at all while the recovery coordinator's UI state is true.
        if (EmergencyVpnRecoveryCoordinator.uiState.value) return

        fragment.showConnectingState()
        fragment.buttonAnimationManager.isConnecting = true
        fragment.connecting = true
        Utils.stopVService(fragment.requireContext())

        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // Runs after the stop call; the coroutine is tied to the view lifecycle, so it is
            // cancelled if the view is destroyed first.
            delay(500)
            val serverId = MmkvDataManager.getSelectedServer()
            // Null or empty id means no server is selected, so only the prompt is shown.
            if (serverId.isNullOrEmpty()) {
                fragment.showNoServerPrompt()
                return@launch
            }
            // If the binding is null the button and delayed task are skipped.
            fragment.binding?.let { binding ->
                binding.connectButton.isEnabled = false
                fragment.showConnectingState()
                Handler(Looper.getMainLooper()).postDelayed(
                    HomeFragmentTask(fragment, 1),
                    800L
                )
            }
        }
    }

    override fun onConfirm() {
        fragment.apply {
            // Switch between route mode 0 and 1
            routeMode = if (routeMode == 0) 1 else 0
            MmkvDataManager.mmkv.putInt("ROUTE_MODE", routeMode)

            // Example: a 200 px track and 80 px thumb give maxX 120, so mode 1 moves the thumb to
            // 120 and mode 0 back to 0.
            val maxX = (modeSwitchTrack.width - modeSwitchThumb.width).toFloat()
            val targetX = if (routeMode == 0) 0f else maxX

            thumbAnimationManager.animateThumb(
                modeSwitchThumb,
                modeSwitchTrack,
                modeSwitchThumb.translationX,
                targetX,
                tvModeFast,
                tvModeGlobal
            )
        }
    }
}
