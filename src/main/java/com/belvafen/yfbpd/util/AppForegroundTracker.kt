/*
 * Tracks whether the app process is in the foreground and which activity is currently resumed. The
 * process-level onStart/onStop callbacks flip isForeground, and the per-activity callbacks keep a
 * weak handle to the latest resumed activity, dropping it on pause or destroy. Both fields change
 * only when these callbacks are delivered, and other threads may read them.
 */
package com.belvafen.yfbpd.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference

/**
 * 应用前后台状态管理器
 * 监听应用的前后台状态
 */
object AppForegroundTracker : DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Volatile so a read from any thread sees the latest value written by onStart/onStop.
     */
    @Volatile
    var isForeground = false
        private set

    /**
     * Held weakly so the tracker never keeps a finished activity in memory; get() may return null
     * even while the field is non-null.
     */
    @Volatile
    var resumedActivity: WeakReference<Activity>? = null
        private set

    /** The resumed activity when it is a [T], else null. */
    @JvmName("resumedActivityAs")
    inline fun <reified T : Activity> getResumedActivity(): T? = resumedActivity?.get() as? T



    override fun onStart(owner: LifecycleOwner) {
        isForeground = true
    }

    override fun onStop(owner: LifecycleOwner) {
        isForeground = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        resumedActivity = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Clears only when the paused activity is the stored one, so a late pause from a different
        // activity does not wipe the newer one.
        if (resumedActivity?.get() == activity) {
            resumedActivity?.clear()
            resumedActivity = null
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        if (resumedActivity?.get() == activity) { // Should already be cleared by onActivityPaused
            resumedActivity?.clear()
            resumedActivity = null
        }
    }
}
