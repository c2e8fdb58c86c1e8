package unnamed

import android.view.View
import com.belvafen.yfbpd.common.CommonDialogFragment

/**
 * Click on a CommonDialogFragment button. The dialog cannot be cancelled, so every button closes
 * it. Callers write the action of the confirm-labelled button (code 2) in onCancel() and that of
 * the cancel-labelled button (code 0) in onConfirm(); code 1 (the divider) only closes.
 */
class DialogButtonClickListener(private val fragment: CommonDialogFragment, private val code: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (code) {
            0 -> fragment.listener?.onConfirm()
            2 -> fragment.listener?.onCancel()
        }
        fragment.dismiss()
    }
}
