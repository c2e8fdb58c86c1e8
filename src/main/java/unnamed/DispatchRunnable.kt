package unnamed

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.activity.FullyDrawnReporter
import androidx.constraintlayout.helper.widget.Carousel
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewKt
import androidx.dynamicanimation.animation.AnimationHandler
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.motion.MaterialBackOrchestrator
import com.google.android.material.search.SearchBar
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.installations.FirebaseInstallations
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.service.YunbaoVpnService

/**
 * type selects the call that run makes. target must have the matching class, or the cast throws
 * ClassCastException.
 */
class DispatchRunnable(private val target: Any?, private val type: Int) :
    Runnable {
    override fun run() {
        when (type) {
            0 -> ActivityCompat.a(target as Activity)
            1 -> AnimationHandler.a(target as AnimationHandler)
            2 -> Carousel.a(target as Carousel)
            3 -> CarouselLayoutManager.a(target as CarouselLayoutManager)
            4 -> ComponentDialog.a(target as ComponentDialog)
            5 -> FirebaseInstallations.d(target as FirebaseInstallations)
            6 -> Fragment.a(target as Fragment)
            7 -> FragmentManager.c(target as FragmentManager)
            8 -> FullyDrawnReporter.a(target as FullyDrawnReporter)
            // GONE also frees the view's layout space.
            9 -> (target as TextView).visibility = View.GONE
            10 -> MaterialButton.a(target as MaterialButton)
            11 -> MaterialTimePicker.b(target as MaterialTimePicker)
            12 -> {
                val n = target as BottomNavigationView
                // Skipped when home is already selected, so home is not selected a second time.
                if (n.selectedItemId != R.id.nav_home) {
                    n.selectedItemId = R.id.nav_home
                }
            }
            13 -> (target as MaterialBackOrchestrator).startListeningForBackCallbacksWithPriorityOverlay()
            14 -> ProcessLifecycleOwner.a(target as ProcessLifecycleOwner)
            15 -> SearchBar.a(target as SearchBar)
            16 -> TextInputLayout.a(target as TextInputLayout)
            17 -> UserMetadata.a(target as UserMetadata)
            18 -> ViewKt.a(target as () -> Any?)
            19 -> {
                // The callback is built with its own type code 25.
                val initializer = target as WorkInitializer
                (initializer.d as SQLiteEventStore).l(DispatchCallback(initializer, 25))
            }
            else -> {
                // Every type not listed above, including negative values, treats target as the VPN
                // service.
                val s = target as YunbaoVpnService
                // Blocks the calling thread until the process ends, so this belongs on a
                // background thread.
                s.process.waitFor()
                // isRunning is read only after waitFor returns, so the state at exit time decides.
                if (s.isRunning) s.onProcessExited()
            }
        }
    }
}
