package unnamed

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

// Default lifecycle callbacks that do nothing.
fun DefaultLifecycleObserver.onCreate(owner: LifecycleOwner) {
}

/**
 * Each callback ignores owner and has no effect, so an observer reacts only to events it handles
 * itself.
 */
fun DefaultLifecycleObserver.onStart(owner: LifecycleOwner) {
}

fun DefaultLifecycleObserver.onResume(owner: LifecycleOwner) {
}

fun DefaultLifecycleObserver.onPause(owner: LifecycleOwner) {
}

fun DefaultLifecycleObserver.onStop(owner: LifecycleOwner) {
}

fun DefaultLifecycleObserver.onDestroy(owner: LifecycleOwner) {
}
