/*
 * Opens the upgrade's action in a browser when the dialog is confirmed; context!! throws if the
 * fragment is detached.
 */
package com.belvafen.yfbpd.ui

import com.belvafen.yfbpd.common.UpgradeDialogFragment
import com.belvafen.yfbpd.model.SystemConf
import com.belvafen.yfbpd.util.Utils

class SecondaryUpgradeDialogListener(
    private val fragment: HomeFragment,
    private val upgrade: SystemConf.Upgrade
) : UpgradeDialogFragment.DialogClickListener {

    override fun onConfirm() {
        Utils.openInBrowser(fragment.context!!, upgrade.action)
    }
}
