/*
 * Holds one set of member values for the local cache, with the trial marked used by default.
 */
package com.belvafen.yfbpd.ui.product

internal data class PaidMemberCacheUpdate(
    val username: String,
    val userLevel: Int,
    val vipType: String,
    val vipEndTime: Long,
    val markTrialVipUsed: Boolean = true
)
