/*
 * On a layout change, first runs the LayoutListenerRemover to detach the watched listeners, then
 * hands the view to the action, so the action sees the new layout. Both modes do the same, and a
 * preAction of any other type makes the cast throw.
 */
package unnamed

import android.view.View
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

class LayoutChangeForwarder(
    private val preAction: Function0<Any?>,
    private val action: Function1<View, Any?>,
    private val mode: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        when (mode) {
            0 -> {
                (preAction as LayoutListenerRemover).invoke()
                action.invoke(view)
            }

            else -> {
                (preAction as LayoutListenerRemover).invoke()
                action.invoke(view)
            }
        }
    }
}
