package unnamed

import android.view.View
import com.belvafen.yfbpd.common.CustomDialogFragment

/**
 * Click on a CustomDialogFragment button; code 1 is its confirm button, the only way out of the
 * dialog, so it closes it.
 */
class ClickRouter(private val fragment: CustomDialogFragment, private val code: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        if (code == 1) {
            fragment.dismiss()
        }
    }
}
