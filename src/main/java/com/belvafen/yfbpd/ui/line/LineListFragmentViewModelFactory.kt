/*
 * Builds the fragment's LineNodeViewModel with the host activity as its loading handler. The
 * requested modelClass is ignored.
 */
package com.belvafen.yfbpd.ui.line

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belvafen.yfbpd.util.RequestHelper

class LineListFragmentViewModelFactory(private val fragment: LineListFragment) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val loadingHandler = fragment.requireActivity() as RequestHelper.LoadingHandler
        @Suppress("UNCHECKED_CAST")
        return LineNodeViewModel(loadingHandler) as T
    }
}
