/*
 * Reacts to the payment dialog. Its cancel button flags a pending refresh and starts the
 * paid-member sync, whose outcome reaches ProductActivity's detailResult observer; that observer
 * clears needsRefresh on success.
 */
package com.belvafen.yfbpd.ui.product

import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.util.RequestHelper

class ProductPayDialogListener(private val activity: ProductActivity) :
    CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        // لا يتم تنفيذ أي إجراء عند النقر على زر التأكيد
    }

    override fun onCancel() {
        activity.needsRefresh = true
        activity.lineNodeViewModel.fetchLatestLineNodesForPaidMembers(
            RequestHelper.buildCommonParams(YunbaoApplication.application),
            isPendingPaySync = true
        )
    }
}
