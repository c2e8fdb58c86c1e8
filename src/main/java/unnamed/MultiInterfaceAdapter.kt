package unnamed

import android.content.res.Configuration
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.datatransport.TransportScheduleCallback
import com.google.common.base.Function
import com.google.common.base.Predicate

class MultiInterfaceAdapter : TransportScheduleCallback, Function<Any?, Any?>, Predicate<Any?>, OnApplyWindowInsetsListener {
    override fun onSchedule(exception: Exception?) {}
    /**
     * Throws ClassCastException unless the input is a Map. Returns an iterator over the keys, not
     * a collection.
     */
    override fun apply(input: Any?): Any? = (input as Map<*, *>).keys.iterator()
    override fun test(clazz: Any?): Boolean = (clazz as Class<*>).isInterface
    /**
     * Only the bottom system-bar inset becomes padding, and the other sides are set to zero. The
     * insets are returned unconsumed.
     */
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat { val systemBars: Insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()); view.setPadding(0, 0, 0, systemBars.bottom); return windowInsets }
}
