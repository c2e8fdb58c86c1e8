/*
 * Builds HomeViewModel, LineNodeViewModel, ProductViewModel or MenuViewModel, handing each the
 * single RequestHelper.LoadingHandler given to the factory. The class is matched by exact
 * equality, so subclasses or any other ViewModel type end in IllegalArgumentException.
 * ViewModelProvider calls create only when it has no cached instance for the owner.
 */
package com.belvafen.yfbpd.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belvafen.yfbpd.ui.home.HomeViewModel
import com.belvafen.yfbpd.ui.line.LineNodeViewModel
import com.belvafen.yfbpd.ui.menu.MenuViewModel
import com.belvafen.yfbpd.ui.product.ProductViewModel

/**
 *支持LoadingHandler的ViewModelFactory
 *
 *用于创建需要LoadingHandler参数的ViewModel实例。
 *
 *使用示例：
 *```kotlin
 *val viewModel: HomeViewModel by viewModels {
 *    LoadingHandlerViewModelFactory(loadingHandler)
 *}
 *```
 *
 *对应的ViewModel构造函数：
 *```kotlin
 *class HomeViewModel(
 *    private val loadingHandler: LoadingHandler
 *) : ViewModel()
 *```
 */
class LoadingHandlerViewModelFactory(
    private val loadingHandler: RequestHelper.LoadingHandler
) : ViewModelProvider.Factory {

    /**
     * The casts cannot fail because each branch has already checked that modelClass is exactly the
     * type being built.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            modelClass == HomeViewModel::class.java -> {
                HomeViewModel(loadingHandler) as T
            }
            modelClass == LineNodeViewModel::class.java -> {
                LineNodeViewModel(loadingHandler) as T
            }
            modelClass == ProductViewModel::class.java -> {
                ProductViewModel(loadingHandler) as T
            }
            modelClass == MenuViewModel::class.java -> {
                MenuViewModel(loadingHandler) as T
            }
            else -> {
                // Adding a ViewModel that takes a LoadingHandler requires a new branch here;
                // otherwise requesting it throws.
                throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
        }
    }
}
