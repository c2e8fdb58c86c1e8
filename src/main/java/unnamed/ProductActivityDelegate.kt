/*
 * Handles two ProductActivity callbacks: the result of an activity it launched, and the labels of
 * the tabs built by a TabLayoutMediator.
 */
package unnamed

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.product.ProductActivity
import com.belvafen.yfbpd.ui.product.ProductPayDialogListener

class ProductActivityDelegate(@JvmField val activity: ProductActivity) : ActivityResultCallback<ActivityResult>, TabLayoutMediator.TabConfigurationStrategy {

    override fun onActivityResult(result: ActivityResult) {
        val productActivity = activity
        // -1 is Activity.RESULT_OK. On success, the main refresh time is cleared and a payment
        // confirmation dialog offers unpaid and paid choices, which ProductPayDialogListener
        // handles. Other result codes do nothing.
        if (result.resultCode == -1) {
            MmkvDataManager.clearMainRefreshTime()
            CommonDialogFragment.Companion.newInstance(
                productActivity.getString(R.string.payment_confirm),
                productActivity.getString(R.string.payment_msg),
                productActivity.getString(R.string.unpaid),
                productActivity.getString(R.string.paid),
                ProductPayDialogListener(productActivity)
            ).show(productActivity.getSupportFragmentManager(), "PaymentDialogFragment")
        }
    }

    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        // Every tab gets the same label, whatever its position.
        tab.setText(activity.getString(R.string.vip_desc))
    }
}
