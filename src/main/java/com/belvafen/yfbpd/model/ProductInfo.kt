/*
 * Models a response envelope of status code, message and a result holding VIP product entries.
 * SerializedName maps the snake_case JSON keys onto camelCase properties for Gson. Result and Vip
 * are Parcelable, so they can travel between Android components, while the outer class is not.
 */
package com.belvafen.yfbpd.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

data class ProductInfo(
    val code: Int,
    val message: String,
    val result: Result
) {
    @Parcelize
    data class Result(
        val vip: List<Vip>
    ) : Parcelable {

    }

    @Parcelize
    data class Vip(
        val tips: String,
        val id: Int,
        val name: String,
        @SerializedName("product_desc")
        val productDesc: String,
        val currency: String,
        val price: Double,
        @SerializedName("original_price")
        val originalPrice: Double,
        @SerializedName("use_day")
        val useDay: Int,
        val enable: Int,
        @SerializedName("pay_url")
        val payUrl: String
    ) : Parcelable {

        // Same as hashCode(), but a null tips, name, productDesc or currency counts as 0.
        fun safeHashCode(): Int {
            // Fields fold in declaration order, multiplying the running value by 31 after each;
            // null tips with id 1 gives 31.
            var hash = ((tips?.hashCode() ?: 0) * 31 + id) * 31
            hash = (hash + (name?.hashCode() ?: 0)) * 31
            hash = (hash + (productDesc?.hashCode() ?: 0)) * 31
            hash = (hash + (currency?.hashCode() ?: 0)) * 31
            hash = ((((hash + price.hashCode()) * 31 + originalPrice.hashCode()) * 31 + useDay) * 31 + enable) * 31
            return payUrl.hashCode() + hash
        }
    }
}
