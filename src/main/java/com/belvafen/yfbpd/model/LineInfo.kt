package com.belvafen.yfbpd.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Reply of /service/getlines. Only the nested types are Parcelable: Result is cached in MMKV
 * (LINE_INFO_LIST) and the Vip list travels in a Bundle.
 */
data class LineInfo(
    val code: Int,
    val message: String,
    val result: Result
) {
    @Parcelize
    data class Result(
        val vip: List<Vip>
    ) : Parcelable

    @Parcelize
    data class Vip(
        val country: Country,
        val linelist: List<Line>
    ) : Parcelable

    /**
     * icon is numeric text naming the flag drawable "flag_<icon>".
     */
    @Parcelize
    data class Country(
        val name: String,
        val icon: String
    ) : Parcelable

    /**
     * enable == 1 means the line can be used.
     */
    @Parcelize
    data class Line(
        val id: Int,
        val name: String,
        val enable: Int
    ) : Parcelable
}
