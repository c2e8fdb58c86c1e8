/*
 * Pads the view at the bottom by the system bars' bottom inset and sets the other sides to zero.
 * It returns the insets unchanged.
 */
package unnamed

import android.content.res.Configuration
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class MultiInterfaceAdapter : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat { val systemBars: Insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()); view.setPadding(0, 0, 0, systemBars.bottom); return windowInsets }
}
