// Stand-in for com.github.gzuliyujiang.oaid.IRegisterCallback (the Android_CN_OAID device-id
// library): receives the client id once register() has computed it.
package com.github.gzuliyujiang.oaid

fun interface IRegisterCallback {
    fun onComplete(clientId: String?, error: Exception?)
}
