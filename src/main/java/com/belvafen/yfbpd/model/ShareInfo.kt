/*
 * Models a share response as a status code, message and nested result; the nested types are
 * @Parcelize Parcelables, so they can travel in a Bundle or Intent, but ShareInfo itself cannot.
 */
package com.belvafen.yfbpd.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

data class ShareInfo(
    val code: Int,
    val message: String,
    val result: Result
) {
    @Parcelize
    data class Result(
        val share: Share,
        @SerializedName("code_info") val codeInfo: CodeInfo? = null,
        @SerializedName("recomm_num") val recommendNumber: Int = 0,
        @SerializedName("recomm_interval") val recommendTime: Long = 0L
    ) : Parcelable

    @Parcelize
    data class CodeInfo(
        val code: String? = null
    ) : Parcelable

    @Parcelize
    data class Share(
        val url: String,
        val content: String,
        val rule: String
    ) : Parcelable
}
