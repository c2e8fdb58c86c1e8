/*
 * Chooses the ViewModel factory from the lazily resolved owner, falling back to the fragment's own
 * default factory.
 */
package com.belvafen.yfbpd.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class OwnerViewModelFactoryProvider(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // Reading the Lazy resolves the owner on first use; later calls get the same owner.
        val owner: ViewModelStoreOwner = ownerDelegate.value
        // An owner that lacks a default factory makes the fragment's factory the fallback.
        return (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }
}
