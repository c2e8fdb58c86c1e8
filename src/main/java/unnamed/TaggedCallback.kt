package unnamed

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.Canvas
import android.os.Bundle
import android.text.StaticLayout
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.fragment.app.FragmentKt
import androidx.fragment.app.FragmentResultListener
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.google.android.datatransport.Transformer
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.material.animation.AnimatableView
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.button.MaterialButton
import com.google.android.material.canvas.CanvasCompat
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.internal.StaticLayoutBuilderConfigurer
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.crashlytics.internal.common.Utils
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorker
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent
import com.google.gson.internal.ConstructorConstructor
import com.google.gson.internal.ObjectConstructor
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.ui.BaseActivity
import com.belvafen.yfbpd.ui.MainActivity
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.ui.navigation.NavigationFragment
import java.lang.reflect.Constructor
import java.util.concurrent.CountDownLatch

// The tag selects which of the callbacks this instance carries out on its target.
@Suppress("UNCHECKED_CAST")
public class TaggedCallback : ActivityResultCallback<Any?>, AccessibilityViewCommand, ObjectConstructor<Any?>,
        Deferred.DeferredHandler<Any?>, Continuation<Any?, Any?>, Transformer<Any?, Any?>,
        FragmentResultListener, InputConnectionCompat.OnCommitContentListener,
        TabLayoutMediator.TabConfigurationStrategy, NavigationBarView.OnItemSelectedListener,
        CanvasCompat.CanvasOperation, MaterialShapeDrawable.OnCornerSizeChangeListener, AnimatableView.Listener,
        StaticLayoutBuilderConfigurer, SynchronizationGuard.CriticalSection<Any?> {
    /**
     * target is cast to whatever type the tag's branch expects. A tag paired with the wrong target
     * type fails with ClassCastException when the callback fires, not here.
     */
    val target: Any?
    val tag: Int

    /**
     * Nothing checks tag here. In each callback with several branches, any tag that is not listed
     * falls to the else branch.
     */
    constructor(target: Any?, tag: Int) {
        this.tag = tag
        this.target = target
    }

    override fun apply(input: Any?): Any? {
        return EventGDTLogger.a(target as EventGDTLogger, input as SessionEvent)
    }

    override fun configure(builder: StaticLayout.Builder) {
        TextInputLayout.b(target as TextInputLayout, builder)
    }

    override fun construct(): Any? {
        // Tag 2 expects a Constructor target, and every other tag expects a Class.
        return when (tag) {
            2 -> ConstructorConstructor.s(target as Constructor<*>)
            else -> ConstructorConstructor.e(target as Class<*>)
        }
    }

    override fun execute(): Any? {
        when (tag) {
            // Tag 21 expects an Uploader whose i is a SQLiteEventStore, tags 22 and 23 expect the
            // store itself, and any other tag expects a WorkInitializer.
            21 -> {
                val store = (target as Uploader).i as SQLiteEventStore
                store.e(com.google.android.datatransport.runtime.scheduling.persistence.f(store, 0))
                return null
            }
            22 -> {
                val store = target as SQLiteEventStore
                val builder = ClientMetrics.Builder()
                val map = HashMap<Any?, Any?>()
                val database = store.b()
                // The read runs inside a transaction. endTransaction in finally releases it even
                // if the query or the mapping throws.
                database.beginTransaction()
                val metrics: ClientMetrics
                try {
                    metrics = SQLiteEventStore.t(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ),
                        com.google.android.datatransport.runtime.scheduling.persistence.b(store, map, builder, 0)
                    ) as ClientMetrics
                    // This is marked successful only after the mapping returns, so a throw leaves
                    // the transaction to roll back.
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return metrics
            }
            23 -> return (target as SQLiteEventStore).a()
            else -> {
                val initializer = target as WorkInitializer
                val database = (initializer.b as SQLiteEventStore).b()
                database.beginTransaction()
                val list: List<*>
                try {
                    // Only contexts with at least one row in events are selected. distinct keeps a
                    // context with many events from being scheduled more than once.
                    list = SQLiteEventStore.t(
                        database.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf<String>()
                        ),
                        com.google.android.datatransport.runtime.scheduling.persistence.c(0)
                    ) as List<*>
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Scheduling runs after the transaction has ended, so the database is not held
                // while each context is passed on with 1 and false.
                for (context in list) {
                    (initializer.c as JobInfoScheduler).a(context as TransportContext, 1, false)
                }
                return null
            }
        }
    }

    override fun handle(provider: Provider<Any?>) {
        // Tag 4 expects a CrashlyticsNativeComponentDeferredProxy, and any other tag expects a
        // CrashlyticsRemoteConfigListener.
        when (tag) {
            4 -> CrashlyticsNativeComponentDeferredProxy.b(target as CrashlyticsNativeComponentDeferredProxy, provider)
            else -> RemoteConfigDeferredProxy.a(target as CrashlyticsRemoteConfigListener, provider)
        }
    }

    override fun onActivityResult(result: Any?) {
        when (tag) {
            // The continuation is cleared before it resumes, so a second result cannot resume it
            // twice. With none pending, the result is dropped. It resumes with true only for
            // RESULT_OK.
            0 -> {
                val activity = target as BaseActivity
                val activityResult = result as ActivityResult
                val continuation = activity.resultContinuation
                activity.resultContinuation = null
                continuation?.resumeWith(Result.success(activityResult.resultCode == Activity.RESULT_OK))
            }
            // Any code other than RESULT_OK leaves the login screen open.
            11 -> {
                val activity = target as LoginActivity
                val activityResult = result as ActivityResult
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    activity.finish()
                }
            }
            else -> {
                val fragment = target as NavigationFragment
                val activityResult = result as ActivityResult
                // Results that arrive with no request pending are ignored. The flag is cleared
                // first, so each request is handled once.
                if (fragment.waitingForResult) {
                    fragment.waitingForResult = false
                    if (activityResult.resultCode == Activity.RESULT_OK) {
                        val website = fragment.pendingWebsite
                        if (website != null) {
                            fragment.openWebsite(website)
                        }
                        // pendingWebsite is cleared on both outcomes, so a later result cannot
                        // reopen an earlier site.
                        fragment.pendingWebsite = null
                        fragment.onResultConfirmed()
                    } else {
                        fragment.pendingWebsite = null
                        fragment.onResultCanceled()
                    }
                }
            }
        }
    }

    /**
     * The target animator is started again every time the view's animation ends.
     */
    override fun onAnimationEnd() {
        (target as Animator).start()
    }

    override fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
        return InputConnectionCompat.a(target as View, inputContentInfo, flags, opts)
    }

    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        val titles = target as List<*>
        // position must be within titles, otherwise get throws IndexOutOfBoundsException.
        tab.setText(titles[position] as CharSequence?)
    }

    override fun onCornerSizeChange(cornerSize: Float) {
        MaterialButton.b(target as MaterialButton, cornerSize)
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        FragmentKt.a(target as (String, Bundle) -> Unit, requestKey, result)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val activity = target as MainActivity
        // Menu ids map to fixed page indexes 0 to 3. An unknown id returns false, so the item is
        // not shown as selected.
        val position = when (item.itemId) {
            R.id.nav_profile -> 0
            R.id.nav_home -> 1
            R.id.nav_navigation -> 2
            R.id.nav_share -> 3
            else -> -1
        }
        if (position >= 0) {
            // The page switches without a smooth scroll, and the indicator animation below
            // supplies the motion.
            activity.viewPager.setCurrentItem(position, false)
            val tabWidth = activity.tabWidth
            // Until the tab width is known, the page still switches but the indicator stays where
            // it is.
            if (tabWidth <= 0) {
                return true
            }
            // For example, a tabWidth of 270 at position 2 moves the indicator to x = 540.
            val translationX = (tabWidth * position).toFloat()
            val animator = ObjectAnimator.ofFloat(activity.tabIndicator, "translationX", translationX)
            animator.duration = 250L
            animator.interpolator = FastOutSlowInInterpolator()
            animator.start()
            return true
        }
        return false
    }

    override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        return BottomSheetDragHandleView.a(target as BottomSheetDragHandleView, view, arguments)
    }

    override fun run(canvas: Canvas) {
        // Tag 13 expects a MaskableFrameLayout, and any other tag expects a NavigationView.
        when (tag) {
            13 -> MaskableFrameLayout.b(target as MaskableFrameLayout, canvas)
            else -> NavigationView.a(target as NavigationView, canvas)
        }
    }

    override fun then(task: Task<Any?>): Any? {
        // Tags 5, 6 and 19 each expect a different target type, and any other tag expects a
        // CountDownLatch.
        return when (tag) {
            5 -> CrashlyticsWorker.d(target as Runnable, task)
            6 -> CrashlyticsWorker.e(target as SuccessContinuation<Any?, Any?>, task)
            19 -> SessionReportingCoordinator.b(target as SessionReportingCoordinator, task)
            else -> Utils.a(target as CountDownLatch, task)
        }
    }
}
