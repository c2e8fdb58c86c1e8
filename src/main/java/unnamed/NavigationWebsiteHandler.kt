/*
 * Handles a tap on a NavigationWebsite for NavigationFragment, with behaviour picked by kind. Kind
 * 0 stores the site as pending; it then connects right away when launchStateLiveData is true, or
 * otherwise asks the user first with a dialog. Any other kind stores the site in pendingWebsite
 * and opens the line node screen.
 */
package unnamed

import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.model.NavigationWebsite
import com.belvafen.yfbpd.ui.navigation.NavigationFragment
import com.belvafen.yfbpd.ui.navigation.VpnConnectDialogListener
import kotlin.jvm.internal.Ref

class NavigationWebsiteHandler(private val fragment: NavigationFragment, private val kind: Int) : (NavigationWebsite) -> Unit {

    override fun invoke(website: NavigationWebsite) {
        when (kind) {
            0 -> {
                fragment.savePendingNavigation(website)
                if (YunbaoApplication.launchStateLiveData.value == true) {
                    fragment.requestConnectNavigation()
                } else {
                    // The same flag goes to the dialog's button listener and to the dismiss
                    // listener, which clears the pending site only while the flag is still false.
                    val dismissed = Ref.BooleanRef()
                    val dialog = CommonDialogFragment.newInstance(
                        fragment.getString(R.string.dialog_title),
                        fragment.getString(R.string.nav_vpn_connect_prompt),
                        fragment.getString(R.string.nav_open_directly),
                        fragment.getString(R.string.nav_connect_and_open),
                        VpnConnectDialogListener(dismissed, fragment, website)
                    )
                    dialog.show(fragment.childFragmentManager, "VpnConnectDialog")
                    // Running the pending transaction now creates the dialog, so dialog.dialog is
                    // not null when the dismiss listener is attached.
                    fragment.childFragmentManager.executePendingTransactions()
                    dialog.dialog?.setOnDismissListener(VpnDialogDismissListener(dismissed, fragment))
                }
            }
            else -> {
                fragment.pendingWebsite = website
                fragment.launchLineNodeActivity()
            }
        }
    }
}
