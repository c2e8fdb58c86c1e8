package com.belvafen.yfbpd

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belvafen.yfbpd.network.ApiProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app the way its users do: the manifest's launcher activity, on Robolectric (the host),
 * against the stand-in backend on 127.0.0.1. Prints the texts on screen and writes
 * target/screen.png. Not part of the suite: `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val backend = StubBackend()
        backend.start()
        System.setProperty("yfbpd.api.base_url", backend.url)
        ApiProvider.setActiveUrls(listOf(backend.url))
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()
        // The config refresh and the other first requests run on other threads.
        repeat(40) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            if (view is TextView && view.isShown && view.getGlobalVisibleRect(Rect()) && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(root)
        println("Screen of ${activityClass.simpleName}:\n" + texts.joinToString("\n"))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        backend.stop()
    }
}
