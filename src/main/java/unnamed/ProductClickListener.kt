/*
 * The payment path checks three things in order: a stored user token, then a chosen
 * pendingOrderType, then pendingTitle. Without a token it opens a login dialog. Without an order
 * type it shows a toast. With a non-empty title it opens a confirmation dialog. Otherwise
 * openPayPage runs at once. Because of this order, a missing login is reported before a missing
 * payment method, and the title only matters once both are present.
 */
package unnamed

import android.view.View
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.product.ProductActivity
import com.belvafen.yfbpd.ui.product.ProductLoginDialogListener
import com.belvafen.yfbpd.ui.product.ProductPayActionDialogListener

// Click listener for ProductActivity: type 0 closes the screen, any other type starts the payment flow
class ProductClickListener(private val activity: ProductActivity, private val type: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> {
                activity.finish()
            }

            else -> {
                // isNullOrEmpty treats both an absent token and an empty token as logged out.
                if (MmkvDataManager.getUserToken().isNullOrEmpty()) {
                    // Not logged in, show login dialog
                    val loginDialog = CommonDialogFragment.newInstance(
                        activity.getString(R.string.dialog_title),
                        activity.getString(R.string.login_pay_msg),
                        activity.getString(R.string.cancel),
                        activity.getString(R.string.login_member),
                        ProductLoginDialogListener(activity)
                    )
                    // Choosing the login option is handled by ProductLoginDialogListener.
                    loginDialog.show(activity.supportFragmentManager, "DailyDialogFragment")
                } else if (activity.pendingOrderType == null) {
                    // No payment method selected
                    Toaster.show(activity.getString(R.string.pay_select_toast))
                } else if (!activity.pendingTitle.isNullOrEmpty()) {
                    // Show payment confirmation dialog first
                    val confirmDialog = CommonDialogFragment.newInstance(
                        activity.getString(R.string.dialog_title),
                        activity.pendingTitle!!,
                        "",
                        activity.getString(R.string.ok),
                        ProductPayActionDialogListener(activity)
                    )
                    // This branch does not call openPayPage itself; ProductPayActionDialogListener
                    // receives the user's choice from the dialog.
                    confirmDialog.show(activity.supportFragmentManager, "PayDialogFragment")
                } else {
                    // Open payment page directly
                    activity.openPayPage()
                }
            }
        }
    }
}
