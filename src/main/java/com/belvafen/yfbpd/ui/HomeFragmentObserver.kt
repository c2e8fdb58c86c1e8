/*
 * Adapts a HomeFragmentCallback into a LiveData observer that passes each changed value straight
 * to the callback.
 */
package com.belvafen.yfbpd.ui

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter
import unnamed.HomeFragmentCallback

/**
 * 将回调包装为LiveData观察者
 */
class HomeFragmentObserver(private val callback: HomeFragmentCallback) : Observer<Any?>, FunctionAdapter {
    /**
     * Equality depends only on the wrapped callback, so two wrappers around the same callback are
     * equal and hashCode agrees. This lets a freshly built wrapper match one that is already
     * registered.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return callback.equals(other.functionDelegate)
        }
        return false
    }

    override fun hashCode(): Int {
        return callback.hashCode()
    }

    override fun getFunctionDelegate(): Function<*> = callback

    override fun onChanged(value: Any?) {
        callback.invoke(value)
    }
}
