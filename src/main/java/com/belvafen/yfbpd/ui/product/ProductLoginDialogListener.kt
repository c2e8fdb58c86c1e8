/*
 * Reacts to the product page's login prompt. Its cancel button starts LoginActivity through the
 * context of the activity's root view, so binding must already be set by onCreate.
 */
package com.belvafen.yfbpd.ui.product

import android.content.Intent
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.ui.login.LoginActivity

class ProductLoginDialogListener(private val activity: ProductActivity) :
    CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        // لا يتم تنفيذ أي إجراء عند النقر على زر التأكيد
    }

    override fun onCancel() {
        activity.binding.root.context.startActivity(
            Intent(
                activity.binding.root.context,
                LoginActivity::class.java
            )
        )
    }
}
