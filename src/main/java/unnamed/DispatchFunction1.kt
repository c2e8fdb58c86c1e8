package unnamed

import android.content.Intent
import android.content.res.Resources
import androidx.activity.SystemBarStyle
import androidx.lifecycle.viewmodel.CreationExtrasKt
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.savedstate.serialization.SavedStateConfigurationKt
import androidx.savedstate.serialization.SavedStateConfiguration_androidKt
import kotlin.Pair
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher

/**
 * Behavior is chosen by mode, and each branch casts p to the type that mode expects. A mismatched
 * argument throws ClassCastException.
 */
class DispatchFunction1(private val mode: Int) : Function1<Any?, Any?> {
    override fun invoke(p: Any?): Any? {
        return when (mode) {
            // Modes 0, 4 and 5 only check the argument type and return Unit.
            0 -> {
                p as List<*>
                Unit
            }
            1 -> {
                val element = p as CoroutineContext.Element
                element as? CoroutineDispatcher
            }
            2 -> CreationExtrasKt.a(p as MutableCreationExtras)
            3 -> {
                val element = p as CoroutineContext.Element
                element as? ExecutorCoroutineDispatcher
            }
            4 -> {
                p as Intent
                Unit
            }
            5 -> {
                p as Intent
                Unit
            }
            6 -> SavedStateConfigurationKt.a(p as List<*>)
            7 -> SavedStateConfiguration_androidKt.a(p as List<*>)
            8 -> (p as Sequence<*>).iterator()
            9 -> p
            // Mode 10 returns a Boolean null test, not Unit.
            10 -> p == null
            11 -> SystemBarStyle.Companion.c(p as Resources)
            12 -> SystemBarStyle.Companion.b(p as Resources)
            13 -> SystemBarStyle.Companion.a(p as Resources)
            else -> {
                // Every mode above 13 or below 0 lands here and needs a Pair. Both parts are
                // concatenated as strings, e.g. ("a", 1) gives "a1" and a null part gives "null".
                val pair = p as Pair<*, *>
                "" + pair.first + pair.second
            }
        }
    }
}
