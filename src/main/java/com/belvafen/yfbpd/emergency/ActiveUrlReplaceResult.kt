/*
 * Pairs a list of active URLs with the last successful URL, which may be null.
 */
package com.belvafen.yfbpd.emergency

internal data class ActiveUrlReplaceResult(
    val activeUrls: List<String>,
    val lastSuccessfulUrl: String?
)
