/*
 * Models a login response as parsed by Gson: a status code and message wrap a Result holding a
 * token, a user record and a code record, with SerializedName mapping snake_case JSON keys onto
 * camelCase properties.
 */
package com.belvafen.yfbpd.model

import com.google.gson.annotations.SerializedName

data class LoginUser (val code: Int,
                      val message: String,
                      val result: Result)
{
    data class Result(val token: String,
                         @SerializedName("user_info") val userInfo: UserInfo,
                         @SerializedName("code_info") val codeInfo: CodeInfo)

    /**
     * Only registerReward is declared nullable here, so it is the one field typed to hold a JSON
     * null; endTime is also declared in CodeInfo and parsed separately.
     */
    data class UserInfo(val username: String,
                     val icon: String,
                     val level: Int,
                     val code: String,
                     val score: Int,
                     @SerializedName("start_time") val startTime: Long,
                     @SerializedName("end_time") val endTime: Long,
                     @SerializedName("recomm_code") val recommCode: String,
                     @SerializedName("register_reward") val registerReward: Int?,
                     @SerializedName("vip_type") val vipType: String
    )

    /**
     * Repeats recommCode, endTime and score from UserInfo, but each is read from this object's own
     * JSON keys, so the two copies can differ.
     */
    data class CodeInfo(val code: String,
                        @SerializedName("recomm_code") val recommCode: String,
                        @SerializedName("recomm_num") val recommNum: Int,
                        @SerializedName("end_time") val endTime: Long,
                        val score: Int,
                        @SerializedName("register_reward_used") val registerRewardUsed: Int? = null
    )
}
