/*
 * Formats counts of seconds as clock durations or hour figures, and millisecond timestamps as
 * dates. The dates use shared SimpleDateFormat instances built with the default locale.
 */
package com.belvafen.yfbpd.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {
    
    /**
     * 格式化时间为 HH:MM:SS 格式
     * @param seconds 秒数
     * @return 格式化后的时间字符串
     */
    fun formatDuration(seconds: Long): String {
        // Zero and negative counts both give 00:00:00. Hours do not wrap at 24, so 90061 s gives
        // 25:01:01.
        if (seconds <= 0) return "00:00:00"
        
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        
        return String.format("%02d:%02d:%02d", hours, minutes, secs)
    }
    
    /**
     * 将秒转换为小时数(保留1位小数)
     * @param seconds 秒数
     * @return 小时数字符串
     */
    fun formatHours(seconds: Long): String {
        // Only whole minutes count and leftover seconds are dropped. For example, 7200 gives "2",
        // 5400 gives "1.5", 3630 gives "1", and 3660 gives "1.0". The decimal separator follows
        // the default locale.
        val total = seconds / 3600
        val left = seconds % 3600 / 60
        if (left == 0L) return "$total"
        return String.format("%.1f", total + left / 60.0)
    }
    
    /**
     * 统一的日期格式化器，避免重复创建
     */
    private val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    /**
     * SimpleDateFormat keeps mutable state, so these shared instances rely on callers not using
     * them from several threads at once.
     */
    val fullDateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    val isoDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    
    /**
     * 格式化日期为 yyyy-MM-dd 格式
     * @param timestamp 时间戳
     * @return 日期字符串
     */
    fun formatDate(timestamp: Long): String {
        return isoDateFormat.format(Date(timestamp))
    }

    /**
     * 按给定格式格式化时间戳（毫秒），如 fullDateTimeFormat
     */
    fun formatDate(timestamp: Long, format: SimpleDateFormat): String {
        return format.format(Date(timestamp))
    }
}
