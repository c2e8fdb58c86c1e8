/*
 * Picks CreationExtras in order: the optional producer's non-null result, then the lazily resolved
 * owner's defaults, then empty extras.
 */
package com.belvafen.yfbpd.ui

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class OwnerCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // The owner is not resolved at all when the producer already yields extras.
        extrasProducer?.invoke()?.let { return it }
        val owner: ViewModelStoreOwner = ownerDelegate.value
        // Owners without a default factory give CreationExtras.Empty.
        return (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
