/*
 * Sends broadcasts limited to the app's own package, carrying an int "key" extra and an empty
 * "content" extra. The action string tells service-bound messages from activity-bound ones.
 * initData runs after the defaults, so callers can add extras or overwrite "key" and "content".
 */
package com.belvafen.yfbpd.util

import android.content.Context
import android.content.Intent
import com.belvafen.yfbpd.service.YunbaoVpnService

/**
 * 消息工具类
 * 用于在VPN服务和Activity之间发送广播消息
 */
object MessageUtil {
    
    private fun sendBroadcast(context: Context, action: String, key: Int, initData: Intent.() -> Unit) {
        try {
            val intent = Intent().apply {
                this.action = action
                // setPackage makes the intent explicit to this package, so only receivers inside
                // it can get the broadcast.
                setPackage("com.belvafen.yfbpd")
                putExtra("key", key)
                putExtra("content", "")
                initData()
            }
            // Any exception is printed and swallowed, and the caller gets no indication whether
            // the send happened.
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 发送消息到服务端
     * 用于Activity向VPN服务传递信息
     */
    fun sendToService(ctx: Context, key: Int) {
        sendBroadcast(ctx, "com.belvafen.yfbpd.action.service", key, {})
    }

    /**
     * 发送消息到客户端
     * 用于VPN服务向Activity传递信息
     */
    fun sendToActivity(ctx: Context, key: Int, initData: Intent.() -> Unit) {
        sendBroadcast(ctx, "com.belvafen.yfbpd.action.activity", key, initData)
    }

    /**
     * 从VPN服务发送消息到Activity
     * VPN服务专用方法
     */
    fun sendFromVpnService(service: YunbaoVpnService, key: Int) {
        // The service is passed as the Context, and the message has no extras beyond the defaults.
        sendToActivity(service, key, {})
    }
}
