package unnamed

import android.content.ContentProviderClient
import android.content.res.TypedArray
import android.drm.DrmManagerClient
import android.media.MediaDrm
import android.media.MediaMetadataRetriever

// Closes or releases a resource according to its type; unsupported values throw
object InternalUtils {
    /**
     * A null argument matches no branch and throws. The first matching type wins, so branch order
     * decides the handling.
     */
    fun closeResource(c: AutoCloseable?) {
        when (c) {
            is AutoCloseable -> c.close()
            is TypedArray -> c.recycle()
            is MediaMetadataRetriever -> c.release()
            is MediaDrm -> c.release()
            is DrmManagerClient -> c.release()
            is ContentProviderClient -> c.release()
            else -> throw IllegalArgumentException()
        }
    }

    // a + b + c, e.g. Build.BRAND ":" Build.VERSION.RELEASE for device_brand
    fun concatThree(a: String?, b: String, c: String?): String = "$a$b$c"

}
