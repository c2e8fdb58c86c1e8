/*
 * Builds a context whose resources resolve with a given locale, wrapping the original context in a
 * plain ContextWrapper. On API 24 and later it also replaces the process-wide default LocaleList.
 */
package com.belvafen.yfbpd.common

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.LocaleList
import java.util.Locale

@Suppress("DEPRECATION")
class MyContextWrapper(base: Context) : ContextWrapper(base) {
    companion object {
        fun wrapWithLocale(context: Context, newLocale: Locale): ContextWrapper {
            var newContext: Context = context
            val resources = context.resources
            val config = resources.configuration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(newLocale)
                val localeList = LocaleList(newLocale)
                // LocaleList.setDefault changes the default for the whole process, not just for
                // the returned context.
                LocaleList.setDefault(localeList)
                config.setLocales(localeList)
                newContext = context.createConfigurationContext(config)
            } else {
                config.setLocale(newLocale)
                newContext = context.createConfigurationContext(config)
            }
            return ContextWrapper(newContext)
        }
    }
}
