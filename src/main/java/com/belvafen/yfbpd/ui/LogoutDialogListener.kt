/*
 * Logs the user out when the dialog reports onCancel. It flags the logout as manual in user
 * storage, clears cached user data, then opens the login screen. onConfirm does nothing.
 */
package com.belvafen.yfbpd.ui

import android.content.Intent
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.util.Utils

class LogoutDialogListener(private val fragment: MyFragment) : CommonDialogFragment.DialogClickListener {
    override fun onCancel() {
        MmkvDataManager.getUserMmkv()?.encode("MANUAL_LOGOUT", true)
        Utils.clearUserCache(fragment.requireContext())
        fragment.startActivity(Intent(fragment.context, LoginActivity::class.java))
    }

    override fun onConfirm() {
    }
}
