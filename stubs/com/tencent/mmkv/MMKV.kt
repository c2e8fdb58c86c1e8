// Stand-in for com.tencent.mmkv.MMKV (Tencent's MMKV key/value store, whose native core cannot load
// on this host). Keeps real storage by handing on to Android's SharedPreferences, one file per id;
// every value is stored as a string (Parcelables marshalled with Parcel, then Base64), so a key can
// be read back as another number type as with MMKV. The crypt key is not applied: the files stay in
// app-private storage.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import java.util.Base64

class MMKV private constructor(private val prefs: SharedPreferences) {

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        private lateinit var context: Context

        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return this.context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        @JvmOverloads
        fun mmkvWithID(mmapID: String, mode: Int = SINGLE_PROCESS_MODE, cryptKey: String? = null): MMKV =
            MMKV(context.getSharedPreferences("mmkv_$mmapID", Context.MODE_PRIVATE))

        @JvmStatic
        fun defaultMMKV(): MMKV = mmkvWithID("mmkv.default")
    }

    private fun get(key: String): String? = prefs.getString(key, null)

    private fun put(key: String, value: String): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = put(key, value.toString())

    fun encode(key: String, value: Int): Boolean = put(key, value.toString())

    fun encode(key: String, value: Long): Boolean = put(key, value.toString())

    fun encode(key: String, value: String?): Boolean =
        if (value == null) prefs.edit().remove(key).commit() else put(key, value)

    fun encode(key: String, value: Parcelable?): Boolean {
        if (value == null) return prefs.edit().remove(key).commit()
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, value.describeContents())
            return put(key, Base64.getEncoder().encodeToString(parcel.marshall()))
        } finally {
            parcel.recycle()
        }
    }

    @JvmOverloads
    fun decodeBool(key: String, defaultValue: Boolean = false): Boolean = get(key)?.toBooleanStrictOrNull() ?: defaultValue

    @JvmOverloads
    fun decodeInt(key: String, defaultValue: Int = 0): Int = get(key)?.toIntOrNull() ?: defaultValue

    @JvmOverloads
    fun decodeLong(key: String, defaultValue: Long = 0L): Long = get(key)?.toLongOrNull() ?: defaultValue

    @JvmOverloads
    fun decodeString(key: String, defaultValue: String? = null): String? = get(key) ?: defaultValue

    /** Like MMKV, a value that cannot be read back gives null. */
    fun <T : Parcelable> decodeParcelable(key: String, tClass: Class<T>): T? {
        val bytes = get(key)?.let { Base64.getDecoder().decode(it) } ?: return null
        val parcel = Parcel.obtain()
        return try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            @Suppress("UNCHECKED_CAST")
            (tClass.getField("CREATOR").get(null) as Parcelable.Creator<T>).createFromParcel(parcel)
        } catch (e: Exception) {
            null
        } finally {
            parcel.recycle()
        }
    }

    fun containsKey(key: String): Boolean = prefs.contains(key)

    fun remove(key: String): MMKV = apply { prefs.edit().remove(key).commit() }

    // SharedPreferences / SharedPreferences.Editor forms, as MMKV also offers them. getString never
    // returns null: a missing key gives the default.
    fun getString(key: String, defValue: String): String = decodeString(key, defValue) ?: defValue

    fun getInt(key: String, defValue: Int): Int = decodeInt(key, defValue)

    fun getLong(key: String, defValue: Long): Long = decodeLong(key, defValue)

    fun getBoolean(key: String, defValue: Boolean): Boolean = decodeBool(key, defValue)

    fun putString(key: String, value: String?): MMKV = apply { encode(key, value) }

    fun putInt(key: String, value: Int): MMKV = apply { encode(key, value) }

    fun putLong(key: String, value: Long): MMKV = apply { encode(key, value) }

    fun putBoolean(key: String, value: Boolean): MMKV = apply { encode(key, value) }
}
