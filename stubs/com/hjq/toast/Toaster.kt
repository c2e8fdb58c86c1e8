// Stand-in for com.hjq.toast.Toaster (the Toaster toast library): shows a real android.widget.Toast,
// on the main thread as the library does.
package com.hjq.toast

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

object Toaster {
    private lateinit var application: Application

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun show(text: CharSequence?) = show(text, Toast.LENGTH_SHORT)

    @JvmStatic
    fun show(@StringRes id: Int) = show(application.getText(id), Toast.LENGTH_SHORT)

    @JvmStatic
    fun showLong(@StringRes id: Int) = show(application.getText(id), Toast.LENGTH_LONG)

    private fun show(text: CharSequence?, duration: Int) {
        val toast = Runnable { Toast.makeText(application, text, duration).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) toast.run() else Handler(Looper.getMainLooper()).post(toast)
    }
}
