/*
 * Undoes a one-shot layout watch. It removes the layout-change and attach-state listeners held in
 * shared Ref holders from the view, then removes the lifecycle observer from the owner when both
 * are present. Both modes run the same steps. An empty layout or attach Ref throws
 * UninitializedPropertyAccessException, while an empty observer Ref or a null owner is skipped.
 */
package unnamed

import android.view.View
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class LayoutListenerRemover(
    private val view: View,
    private val layoutListenerRef: Ref.ObjectRef<*>,
    private val attachListenerRef: Ref.ObjectRef<*>,
    private val observerRef: Ref.ObjectRef<*>,
    private val owner: LifecycleOwner?,
    private val mode: Int,
) : Function0<Any?> {
    override fun invoke(): Any? = when (mode) {
        0 -> {
            // The Refs are read at call time, not at construction, so they can be filled after
            // this object is built but must be filled before it runs.
            val layoutListener = layoutListenerRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property layoutListener has not been initialized")
            view.removeOnLayoutChangeListener(layoutListener as View.OnLayoutChangeListener)
            val attachListener = attachListenerRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property attachListener has not been initialized")
            view.removeOnAttachStateChangeListener(attachListener as View.OnAttachStateChangeListener)
            (observerRef.element as LifecycleEventObserver?)?.let { observer ->
                owner?.lifecycle?.removeObserver(observer)
            }
        }

        else -> {
            val layoutListener = layoutListenerRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property layoutListener has not been initialized")
            view.removeOnLayoutChangeListener(layoutListener as View.OnLayoutChangeListener)
            val attachListener = attachListenerRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property attachListener has not been initialized")
            view.removeOnAttachStateChangeListener(attachListener as View.OnAttachStateChangeListener)
            (observerRef.element as LifecycleEventObserver?)?.let { observer ->
                owner?.lifecycle?.removeObserver(observer)
            }
        }
    }
}
