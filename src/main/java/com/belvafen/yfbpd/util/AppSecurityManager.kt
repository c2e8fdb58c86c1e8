package com.belvafen.yfbpd.util

import android.content.Context
import android.os.Process

/**
 * Start-up check run by YunbaoApplication.onCreate: the app must run under its own package name
 * (a repackaged copy fails). On failure the process is killed and false is returned, so onCreate
 * stops before any setup.
 */
object AppSecurityManager {
    private const val PACKAGE_NAME = "com.belvafen.yfbpd"

    fun performSecurityCheckAndExit(context: Context): Boolean {
        if (context.packageName == PACKAGE_NAME) {
            return true
        }
        LogUtils.error("AppSecurityManager: security check failed, package=${context.packageName}")
        Process.killProcess(Process.myPid())
        return false
    }
}
