/*
 * Creates a LineNodeViewModel with this activity as its loading handler, whatever modelClass is
 * requested.
 */
package com.belvafen.yfbpd.ui.line

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class LineNodeActivityViewModelFactory(private val activity: LineNodeActivity) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return LineNodeViewModel(activity) as T
    }
}
