/*
 * Receives activity results for HomeFragment and writes the outcome back into the fragment's
 * fields and views. For type 0, an OK result goes on to connect. Any other result clears the
 * pending speed test, stops the connecting animation, resets the connecting and pending flags, and
 * shows the disconnected state. Other types reload and refresh only when the result is OK.
 */
package unnamed

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.HomeFragment
import com.belvafen.yfbpd.util.showToast

// Activity result callback for HomeFragment; type 0 handles the connection request, any other type refreshes the fragment
class HomeResultCallback(private val fragment: HomeFragment, private val type: Int) :
    ActivityResultCallback<ActivityResult> {
    
    override fun onActivityResult(result: ActivityResult) {
        when (type) {
            0 -> {
                // Cleared before the result is checked, so a new request can be made however this
                // one ended.
                fragment.vpnPermissionRequested = false
                
                if (result.resultCode == android.app.Activity.RESULT_OK) {
                    fragment.connectVpn()
                } else {
                    showToast(fragment.requireContext(), result.toString())
                    
                    MmkvDataManager.setSpeedTestPending(false)
                    fragment.buttonAnimationManager.stopConnectingAnimation()

                    fragment.connecting = false
                    fragment.vpnConnectPending = false
                    
                    // Views are touched only while the fragment is attached, and the binding!!
                    // relies on the binding being set whenever isAdded is true.
                    if (fragment.isAdded) {
                        fragment.binding!!.connectionStatusText.text =
                            fragment.getString(R.string.disconnected)
                        
                        fragment.buttonAnimationManager.startBreathingAnimation(
                            fragment.powerStatus,
                            fragment.powerIcon,
                            false
                        )
                    }
                }
            }
            else -> {
                if (result.resultCode == android.app.Activity.RESULT_OK) {
                    fragment.reloadState()
                    
                    fragment.refreshViews()
                }
            }
        }
    }
}
