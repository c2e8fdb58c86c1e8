/*
 * Outcome of a paid-member sync: close the page or not, show a refresh hint, and an optional cache
 * write.
 */
package com.belvafen.yfbpd.ui.product

internal data class PaidMemberSyncResolution(
    val shouldFinishProductPage: Boolean = true,
    val shouldShowPendingRefreshHint: Boolean,
    val cacheUpdate: PaidMemberCacheUpdate?
)
