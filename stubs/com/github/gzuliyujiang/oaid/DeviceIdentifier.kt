// Stand-in for com.github.gzuliyujiang.oaid.DeviceIdentifier (the Android_CN_OAID device-id
// library). There is no OAID provider on this host, so the client id is the one id the device
// itself gives: Settings.Secure.ANDROID_ID ("" when the device has none).
package com.github.gzuliyujiang.oaid

import android.app.Application
import android.content.Context
import android.provider.Settings

object DeviceIdentifier {
    private var clientId = ""

    @JvmStatic
    fun register(application: Application, tryWidevine: Boolean, callback: IRegisterCallback?) {
        clientId = getAndroidID(application)
        callback?.onComplete(clientId, null)
    }

    @JvmStatic
    fun getClientId(): String = clientId

    @JvmStatic
    fun getAndroidID(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
}
