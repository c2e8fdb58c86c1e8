package com.belvafen.yfbpd.ui.product

import com.belvafen.yfbpd.common.CommonDialogFragment

class ProductPayActionDialogListener(private val activity: ProductActivity) :
    CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        // لا يتم تنفيذ أي إجراء إضافي عند النقر على زر التأكيد
    }

    /**
     * Cancel reopens the pay page only while a pay click is still pending.
     */
    override fun onCancel() {
        if (activity.pendingPayAction == 1) {
            activity.openPayPage()
        }
    }
}
