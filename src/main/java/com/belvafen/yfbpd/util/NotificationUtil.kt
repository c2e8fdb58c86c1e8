/*
 * Posts a single high-priority node-check alert and reports whether posting is allowed. Tapping
 * the alert opens the main screen with a marker extra, and its action button opens the
 * line-switching screen. On Android 8.0+ the channel is registered on every post. Registering the
 * same channel id again does not create a second channel. If notifications are disabled or
 * refused, nothing is shown, and a SecurityException is only printed.
 */
package com.belvafen.yfbpd.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.ui.MainActivity
import com.belvafen.yfbpd.ui.line.LineNodeActivity

object NotificationUtil {

    /**
     * This id must match between the channel registration and the builder, or the notification has
     * no valid channel on 8.0+.
     */
    private const val CHANNEL_ID = "node_status_channel"
    /**
     * The id is fixed, so each new post replaces the earlier alert instead of stacking.
     */
    private const val NOTIFICATION_ID = 2001

    /** 检测是否已获得通知权限 */
    fun hasNotificationPermission(context: Context): Boolean {
        // Below API 33 there is no runtime notification permission, so the method reports true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    /** 显示节点检测通知 */
    fun showNodeCheckNotification(context: Context) {
        // 创建通知渠道（Android 8.0+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.node_status_channel_name)
            val descriptionText = context.getString(R.string.node_status_channel_description)
            // High importance is what lets the alert appear as a heads-up banner.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                enableLights(true)
                enableVibration(true)
            }
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // 创建通知点击意图,主页面接收并处理
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK plus CLEAR_TASK clears the existing task, so the main screen starts fresh
            // rather than on top of old screens.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // The main screen checks this boolean extra to tell a notification launch apart from a
            // normal start.
            putExtra("from_node_check_notification", true) // 标记来自节点检测通知
        }

        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
        // FLAG_IMMUTABLE stops the notification system from altering it.
        val pendingIntent = PendingIntent.getActivity(
            context,
            2001,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 创建跳转切换线路页面的意图
        val changeLineIntent = Intent(context, LineNodeActivity::class.java).apply {
            // CLEAR_TOP reuses an existing line screen in the task and drops any screens above it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        val changeLinePendingIntent = PendingIntent.getActivity(
            context,
            2002,
            changeLineIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 构建通知
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_round) // 使用应用图标
            .setContentTitle(context.getString(R.string.dialog_title))
            .setContentText(context.getString(R.string.dialog_node_check_msg))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // 默认声音和震动
            .addAction(
                R.drawable.ic_launcher_round, // 使用应用图标
                context.getString(R.string.action_change_line),
                changeLinePendingIntent
            )

        // 发送通知（需要权限）
        try {
            val notificationManager = NotificationManagerCompat.from(context)
            // When the user has turned notifications off, the alert is skipped silently rather
            // than posted.
            if (notificationManager.areNotificationsEnabled()) {
                notificationManager.notify(NOTIFICATION_ID, builder.build())
            }
        } catch (e: SecurityException) {
            // 没有通知权限
            e.printStackTrace()
        }
    }

}
