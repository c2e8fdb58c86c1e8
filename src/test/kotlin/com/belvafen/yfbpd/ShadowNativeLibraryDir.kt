package com.belvafen.yfbpd

import android.app.LoadedApk
import android.content.pm.ApplicationInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLoadedApk
import java.io.File

/**
 * Robolectric installs no native programs, so the app's native library directory is unset. Every test
 * (robolectric.properties) gets the one the stand-ins are in: tun2socks's (stubs/tun2socks).
 */
@Implements(value = LoadedApk::class, isInAndroidSdk = false)
class ShadowNativeLibraryDir : ShadowLoadedApk() {
    companion object {
        @JvmStatic
        @Implementation
        fun adjustNativeLibraryPaths(info: ApplicationInfo): ApplicationInfo =
            info.apply { nativeLibraryDir = File("stubs/tun2socks").absolutePath }
    }
}
