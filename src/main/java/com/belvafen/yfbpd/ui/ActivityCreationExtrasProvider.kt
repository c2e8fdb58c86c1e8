/*
 * Supplies CreationExtras for a ViewModel lookup: a non-null result from the optional producer
 * wins, otherwise the host activity's defaults are used.
 */
package com.belvafen.yfbpd.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
