/*
 * Builds the share screen's MenuViewModel, passing the host activity when it is a BaseActivity and
 * null otherwise.
 */
package com.belvafen.yfbpd.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belvafen.yfbpd.ui.menu.MenuViewModel

class ShareMenuViewModelFactory(private val fragment: ShareFragment) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return MenuViewModel(fragment.requireActivity() as? BaseActivity) as T
    }
}
