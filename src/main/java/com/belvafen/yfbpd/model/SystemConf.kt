/*
 * Models a JSON response made of a status code, a message and a nested result, built by Gson,
 * which maps snake_case keys onto camelCase properties through @SerializedName. The nested classes
 * only hold data, and Result ties them together, so callers reach every other nested type through
 * it.
 */
package com.belvafen.yfbpd.model

import com.google.gson.annotations.SerializedName

/**
 * Unless an instance creator is registered, Gson fills properties by reflection without calling
 * this constructor, because not every parameter has a default; the = null defaults are then not
 * applied, and a key absent from the JSON leaves even a non-null property null at runtime.
 */
data class SystemConf(
    val code: Int,
    val message: String,
    val result: Result
) {
    /**
     * rewardRecommInterval, installReward and registerRewardUsed are nullable, so callers must
     * handle null for all three, and installReward has no default.
     */
    data class CodeInfo(
        val code: String,
        @SerializedName("recomm_code")
        val recommCode: String,
        @SerializedName("recomm_num")
        val recommNum: Int,
        @SerializedName("recomm_interval")
        val recommInterval: Long,
        @SerializedName("reward_recomm_interval")
        val rewardRecommInterval: Long? = null,
        @SerializedName("end_time")
        val endTime: Long,
        val score: Int,
        @SerializedName("proxy_display")
        val proxyDisplay: Int,
        @SerializedName("install_reward")
        val installReward: Int?,
        @SerializedName("register_reward_used")
        val registerRewardUsed: Int? = null
    )

    data class Connect(
        val enable: Int,
        val tips: String,
        val timestamp: Long
    )

    /**
     * Each element of the JSON array is an object with a single domain key.
     */
    data class HealthcheckDomain(
        val domain: String
    )

    data class Menu(
        val icon: String,
        val title: String,
        val type: String,
        val url: String,
        val action: String
    )

    data class Message(
        val title: String,
        val content: String,
        val timestamp: Long
    )

    data class Notice(
        val id: Int,
        val content: String,
        val action: String
    )

    data class OnlineDomain(
        val domain: String
    )

    /**
     * userInfo and token are nullable. ads is typed Any, so Gson yields a map, list, string,
     * double, boolean or null, depending on the JSON value.
     */
    data class Result(
        @SerializedName("code_info")
        val codeInfo: CodeInfo,
        @SerializedName("user_info")
        val userInfo: UserInfo? = null,
        @SerializedName("token")
        val token: String? = null,
        @SerializedName("online_domain")
        val onlineDomain: List<OnlineDomain>,
        @SerializedName("menu_list")
        val menuList: List<Menu>,
        val notice: Notice,
        val ads: Any,
        val share: Share,
        @SerializedName("message_center")
        val messageCenter: List<Message>,
        val upgrade: Upgrade,
        val connect: Connect,
        @SerializedName("gift_time")
        val giftTime: Long,
        @SerializedName("gift_tips")
        val giftTips: String,
        @SerializedName("healthcheck_domain")
        val healthcheckDomain: List<HealthcheckDomain>
    )

    data class Share(
        val url: String,
        val content: String,
        val rule: String
    )

    data class Upgrade(
        val model: Int,
        val tips: String,
        val action: String
    )

    /**
     * username is the only nullable property of this class.
     */
    data class UserInfo(
        val username: String?,
        val icon: String,
        val level: Int,
        val code: String,
        val score: Int,
        @SerializedName("start_time")
        val startTime: Long,
        @SerializedName("end_time")
        val endTime: Long,
        @SerializedName("recomm_code")
        val recommCode: String,
        val type: Int,
        @SerializedName("vip_type")
        val vipType: String
    )
}
