/*
 * Writes warn and error messages, and the w and e aliases, to logcat under one fixed tag, while
 * info and i write nothing. printLog prints short messages in one call and splits long ones at
 * newlines and at 4000-character chunks. When an exception is passed, its stack trace is appended
 * to every piece.
 */
package com.belvafen.yfbpd.util

import android.util.Log

/**
 * 日志工具类
 * 不输出信息日志，保留警告和错误日志
 */
object LogUtils {
    
    private const val TAG = "com.belvafen.yfbpd"

    /**
     * 信息日志（不输出 Logcat）
     */
    fun info(message: String) {
        // Info 级别不输出系统日志
    }

    /**
     * 错误日志
     * 始终会记录到 logcat
     */
    fun error(message: String, exception: Exception? = null) {
        printLog(message, Log.ERROR, exception)
    }
    
    /**
     * 警告日志
     * 始终会记录到 logcat
     */
    fun warn(message: String, exception: Exception? = null) {
        printLog(message, Log.WARN, exception)
    }

    // Short names used by SpeedTestManager
    fun i(message: String) = info(message)
    /**
     * The aliases delegate directly, so i is a no-op like info.
     */
    fun w(message: String, exception: Exception? = null) = warn(message, exception)
    fun e(message: String, exception: Exception? = null) = error(message, exception)
    
    /**
     * 打印日志
     * 
     * @param message 日志内容
     * @param logLevel 日志级别（Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR）
     * @param throwable 可选的异常对象
     */
    private fun printLog(
        message: String,
        logLevel: Int,
        throwable: Throwable? = null
    ) {
        val msgLength = message.length
        // Messages under 4000 characters print in a single call, with the stack trace after a
        // newline when one is given.
        if (msgLength < 4000) {
            if (throwable == null) {
                Log.println(logLevel, TAG, message)
            } else {
                Log.println(logLevel, TAG, message + '\n' + Log.getStackTraceString(throwable))
            }
        } else {
            // 分段打印超长日志
            var i = 0
            // Each outer pass finds the next newline from i, or the end of the message. The inner
            // loop then emits chunks of at most 4000 characters up to it. Example: 9000 characters
            // without newlines print as 0–4000, 4000–8000 and 8000–9000.
            while (i < msgLength) {
                var newLine = message.indexOf('\n', i)
                newLine = if (newLine != -1) newLine else msgLength
                
                do {
                    val end = if (newLine > i + 4000) i + 4000 else newLine
                    val part = message.substring(i, end)
                    
                    if (throwable == null) {
                        Log.println(logLevel, TAG, part)
                    } else {
                        Log.println(logLevel, TAG, part + '\n' + Log.getStackTraceString(throwable))
                    }
                    i = end
                } while (i < newLine)
                // Skips the newline character itself. Consecutive newlines make newLine equal to
                // i, so the inner loop prints one empty part.
                i++
            }
        }
    }
}
