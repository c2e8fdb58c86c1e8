/*
 * Two View extensions run an action once on a layout pass and then remove their own listeners. The
 * listeners are also removed when the view detaches from its window, or when the optional
 * lifecycle owner reaches ON_DESTROY. doOnLayoutOnce differs only in running the action at once if
 * the view is already laid out. Both build one cleanup closure before the listeners exist, and it
 * may only run after both listeners are assigned.
 */
package com.belvafen.yfbpd.util

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

fun View.doOnNextLayout(
    owner: LifecycleOwner?,
    action: View.() -> Unit
) {
    // If the owner is already destroyed, nothing is registered and the action never runs.
    if (owner?.lifecycle?.currentState == Lifecycle.State.DESTROYED) {
        return
    }

    var lifecycleObserver: LifecycleEventObserver? = null
    // lateinit lets the cleanup closure refer to listeners that are assigned only after the
    // closure is created.
    lateinit var layoutListener: View.OnLayoutChangeListener
    lateinit var attachListener: View.OnAttachStateChangeListener

    // Unregisters every listener added below so the action fires at most once
    val cleanup: () -> Unit = {
        removeOnLayoutChangeListener(layoutListener)
        removeOnAttachStateChangeListener(attachListener)
        lifecycleObserver?.let { owner?.lifecycle?.removeObserver(it) }
    }

    lifecycleObserver = if (owner != null) {
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                cleanup()
            }
        }
    } else {
        null
    }

    layoutListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // The action runs before cleanup, so an exception thrown by the action skips cleanup
            // and leaves every listener registered.
            action(view)
            cleanup()
        }
    }
    
    attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
        }
        override fun onViewDetachedFromWindow(v: View) {
            // If the view detaches before any layout, the pending action is dropped without being
            // run.
            cleanup()
        }
    }
    
    addOnLayoutChangeListener(layoutListener)
    addOnAttachStateChangeListener(attachListener)
    
    // With a null owner no observer exists, and only a layout or a detach ends the registration.
    lifecycleObserver?.let { observer ->
        owner?.lifecycle?.addObserver(observer)
    }
}

fun View.doOnLayoutOnce(
    owner: LifecycleOwner?,
    action: (View) -> Unit
) {
    if (owner?.lifecycle?.currentState == Lifecycle.State.DESTROYED) {
        return
    }

    // isLaidOut is true once the view has been laid out since it was last attached. In that case
    // the action runs synchronously and no listener is added, whereas doOnNextLayout always waits
    // for a new layout.
    if (isLaidOut) {
        action(this)
        return
    }

    var lifecycleObserver: LifecycleEventObserver? = null
    lateinit var layoutListener: View.OnLayoutChangeListener
    lateinit var attachListener: View.OnAttachStateChangeListener

    // Unregisters every listener added below so the action fires at most once
    val cleanup: () -> Unit = {
        removeOnLayoutChangeListener(layoutListener)
        removeOnAttachStateChangeListener(attachListener)
        lifecycleObserver?.let { owner?.lifecycle?.removeObserver(it) }
    }

    lifecycleObserver = if (owner != null) {
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                cleanup()
            }
        }
    } else {
        null
    }

    layoutListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            action(view)
            cleanup()
        }
    }

    attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
        }
        override fun onViewDetachedFromWindow(v: View) {
            cleanup()
        }
    }

    addOnLayoutChangeListener(layoutListener)
    addOnAttachStateChangeListener(attachListener)

    lifecycleObserver?.let { observer ->
        owner?.lifecycle?.addObserver(observer)
    }
}
