/*
 * Describes a member response that Gson fills from JSON: a status code and message around a result
 * holding user, code and test records. Each @SerializedName ties a snake_case JSON key to a
 * camelCase property, so a property can be renamed freely, but changing an annotation string
 * changes which JSON key is read.
 */
package com.belvafen.yfbpd.model

import com.google.gson.annotations.SerializedName

data class MemberInfo(
    val code: Int,
    val message: String,
    val result: Result
) {
    data class Result(
        @SerializedName("user_info")
        val userInfo: UserInfo,
        @SerializedName("code_info")
        val codeInfo: CodeInfo,
        @SerializedName("test_info")
        val testInfo: TestInfo
    )

    data class UserInfo(
        val username: String,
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

    /**
     * Of all these fields only rewardRecommInterval is nullable, so it is the one value declared
     * as possibly absent from the JSON.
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
        val rewardRecommInterval: Long? = null, // 可选
        @SerializedName("end_time")
        val endTime: Long,
        val score: Int
    )

    data class TestInfo(
        val id: String,
        val code: String,
        val gentime: Long
    )
}
