/*
 * Carries a numeric status code and a message, with no payload.
 */
package com.belvafen.yfbpd.model

data class NoResult(
    val code: Int,
    val message: String
)
