/*
 * Clears the fragment's pending navigation when the VPN prompt closes, unless the shared flag was
 * set to true before that.
 */
package unnamed

import android.content.DialogInterface
import com.belvafen.yfbpd.ui.navigation.NavigationFragment
import kotlin.jvm.internal.Ref

class VpnDialogDismissListener(private val dismissed: Ref.BooleanRef, private val fragment: NavigationFragment) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        if (!dismissed.element) {
            fragment.clearPendingNavigation()
        }
    }
}
