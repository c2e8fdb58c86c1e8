/*
 * Moves the system bars' bottom inset into the view's bottom margin, plus a fixed extra amount,
 * and passes on insets whose system-bar bottom is zero.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams

class BottomInsetsListener(private val extraBottomMargin: Int) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            // Example: extraBottomMargin 16 and a 48 px bar bottom give a 64 px margin. The layout
            // params must be MarginLayoutParams, or the cast throws.
            bottomMargin = extraBottomMargin + systemBars.bottom
        }
        // Zeroing only the bottom keeps views further down from applying the same bar height a
        // second time.
        return WindowInsetsCompat.Builder(windowInsets)
            .setInsets(
                WindowInsetsCompat.Type.systemBars(),
                Insets.of(systemBars.left, systemBars.top, systemBars.right, 0),
            )
            .build()
    }
}
