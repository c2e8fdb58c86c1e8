/*
 * Returns the host activity's default ViewModel factory, read again on each call, so the fragment
 * must be attached when invoked.
 */
package com.belvafen.yfbpd.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProvider(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        fragment.requireActivity().defaultViewModelProviderFactory
}
