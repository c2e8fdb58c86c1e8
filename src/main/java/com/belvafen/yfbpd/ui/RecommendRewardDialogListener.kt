/*
 * Reacts to the recommend-reward dialog: one button switches the bottom navigation to the share
 * tab, the other asks the home fragment to check VIP status.
 */
package com.belvafen.yfbpd.ui

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.common.CommonDialogFragment

class RecommendRewardDialogListener(
    private val fragment: HomeFragment
) : CommonDialogFragment.DialogClickListener {

    // The confirm-labelled button calls onCancel (unnamed.DialogButtonClickListener).
    override fun onCancel() {
        // Setting selectedItemId changes tabs as if the user tapped it; requireActivity throws if
        // the fragment is detached.
        fragment.requireActivity()
            .findViewById<BottomNavigationView>(R.id.bottomNavigation)
            .selectedItemId = R.id.nav_share
    }

    override fun onConfirm() {
        fragment.checkVipStatus()
    }
}
