/*
 * Guesses whether the user is in mainland China by running six independent checks in a fixed order
 * and returning true on the first that matches: network country, default locale country, time
 * zone, configured languages, operator MCC and operator name. The three telephony checks catch
 * exceptions and report false, so a missing or failing telephony query just falls through to the
 * next check.
 */
package com.belvafen.yfbpd.util

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale
import java.util.TimeZone

/**
 * 中国用户检测工具类
 * 
 * 使用多种方法检测用户是否可能是中国用户
 */
object ChinaUserDetector {

    /**
     * 检测用户是否可能是中国用户
     * @param context 应用程序上下文
     * @return 如果检测到可能是中国用户则返回true，否则返回false
     */
    fun isChinaUser(context: Context): Boolean {
        // 方法1: 检测网络国家代码
        if (hasChineseNetworkCountry(context)) {
            return true
        }

        // 方法2: 检测首选区域设置
        if (isChineseLocale(context)) {
            return true
        }

        // 方法3: 检测时区
        if (isChinaTimeZone()) {
            return true
        }

        // 方法4: 检测语言设置
        if (isChineseLanguage(context)) {
            return true
        }

        // 方法5: 检测网络运营商代码
        if (hasChineseNetworkOperator(context)) {
            return true
        }

        // 方法6: 检测网络运营商名称
        if (hasChineseOperatorName(context)) {
            return true
        }

        // Reached only when all six checks fail.
        return false
    }

    /**
     * 检测设备的区域设置是否是中国
     */
    private fun isChineseLocale(context: Context): Boolean {
        // 获取设备的区域设置
        val locale = Locale.getDefault()

        // 检查国家代码是否是中国
        return locale.country.equals("CN", ignoreCase = true)
    }

    /**
     * 检测当前网络的国家代码是否为中国
     */
    private fun hasChineseNetworkCountry(context: Context): Boolean {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // 检查网络国家代码
        return try {
            val networkCountryIso = telephonyManager.networkCountryIso
            // The ISO country code is compared case-insensitively. An empty value, as when there
            // is no network, does not match.
            networkCountryIso.equals("cn", ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 检测默认时区是否为中国时区
     */
    private fun isChinaTimeZone(): Boolean {
        val timeZone = TimeZone.getDefault()
        // Matches by prefix against three zone IDs, so any other zone ID, Asia/Hong_Kong included,
        // is not counted.
        return timeZone.id.startsWith("Asia/Shanghai") ||
            timeZone.id.startsWith("Asia/Urumqi") ||
            timeZone.id.startsWith("Asia/Chongqing")
    }

    /**
     * 检测设备的语言设置是否是中文
     */
    private fun isChineseLanguage(context: Context): Boolean {
        // 检查语言代码是否是中文
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24+ the whole locale preference list is scanned, so a list of en-US then
            // zh-TW still returns true.
            val locales = context.resources.configuration.locales
            for (i in 0 until locales.size()) {
                if (locales[i].language == "zh") {
                    return true
                }
            }
        } else {
            // Before API 24 only the single configured locale is examined.
            if (context.resources.configuration.locale.language == "zh") {
                return true
            }
        }

        return false
    }

    /**
     * 检测网络运营商是否是中国运营商
     */
    private fun hasChineseNetworkOperator(context: Context): Boolean {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        return try {
            // networkOperator is MCC followed by MNC; an empty string, as when unregistered, fails
            // the prefix test.
            val operator = telephonyManager.networkOperator

            // 中国运营商的MCC代码为460
            operator != null && operator.startsWith("460")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 检测运营商名称是否包含中国运营商关键字
     */
    private fun hasChineseOperatorName(context: Context): Boolean {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        return try {
            // Lowercased so "China Mobile" matches "china"; the Chinese keyword is unaffected by
            // lowercasing.
            val operatorName = telephonyManager.networkOperatorName.lowercase()
            operatorName.contains("china") || operatorName.contains("中国")
        } catch (e: Exception) {
            false
        }
    }
}
