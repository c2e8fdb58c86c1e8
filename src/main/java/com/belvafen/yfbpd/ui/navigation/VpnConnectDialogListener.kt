/*
 * Answers the connect prompt shown for a website: cancel sets up a connection before the site
 * opens, and confirm opens it in the browser at once. Both buttons set the shared handled flag.
 */
package com.belvafen.yfbpd.ui.navigation

import android.content.Intent
import android.net.Uri
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.model.NavigationWebsite
import com.belvafen.yfbpd.storage.MmkvDataManager
import kotlin.jvm.internal.Ref

class VpnConnectDialogListener(
    private val handled: Ref.BooleanRef,
    private val fragment: NavigationFragment,
    private val website: NavigationWebsite
) : CommonDialogFragment.DialogClickListener {
    override fun onCancel() {
        // Marks the prompt as answered through the shared ref, which the code that created this
        // listener can read.
        handled.element = true
        // A route exists when auto-select is on or a server is stored; with auto-select off and an
        // empty server string, the line picker opens instead.
        val hasRoute = MmkvDataManager.getUserMmkv()?.decodeBool("AUTO_SELECT_ROUTE", false) == true ||
                !MmkvDataManager.getSelectedServer().isNullOrEmpty()
        if (hasRoute) {
            fragment.requestConnectNavigation()
        } else {
            fragment.launchLineNodeActivity()
        }
    }

    override fun onConfirm() {
        handled.element = true
        val url = website.url
        val title = fragment.getString(website.nameResId)
        try {
            fragment.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            )
        } catch (_: Exception) {
            if (fragment.context != null) {
                Toaster.show(R.string.toast_open_browser_failed)
            }
        }
    }
}
