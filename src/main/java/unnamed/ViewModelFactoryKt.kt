@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.ViewModelInitializer
import androidx.lifecycle.viewmodel.internal.ViewModelProviders
import kotlin.reflect.KClass

/**
 * Both parameters are ignored, and the result always comes from
 * ViewModelProviders.unsupportedCreateViewModel.
 */
fun createUnsupported(factory: ViewModelProvider.Factory, modelClass: Class<*>): ViewModel {
    return ViewModelProviders.unsupportedCreateViewModel()
}

fun <T : ViewModel> createWithExtras(
    factory: ViewModelProvider.Factory,
    modelClass: Class<T>,
    extras: CreationExtras
): T {
    // The extras are not used here; creation falls back to the plain create call.
    return factory.create(modelClass)
}

/**
 * This converts the KClass to its Java class and passes the extras on, unlike createWithExtras.
 */
fun <T : ViewModel> createFromKClass(
    factory: ViewModelProvider.Factory,
    modelClass: KClass<T>,
    extras: CreationExtras
): T {
    return factory.create(modelClass.java, extras)
}

fun viewModelFactory(
    vararg initializers: ViewModelInitializer<*>
): ViewModelProvider.Factory {
    // The initializers are spread into Factory.from in the order given.
    return ViewModelProvider.Factory.from(*initializers)
}
