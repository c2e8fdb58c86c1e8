/*
 * Acts as both a tab-title strategy for TabLayoutMediator and an activity-result callback that
 * expects a Boolean, plus a companion of stateless helpers that cast untyped values to platform
 * types or read single fields. The two callbacks share no state with each other or with the
 * companion.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Insets
import android.location.GnssStatus
import android.os.LocaleList
import android.view.WindowManager
import androidx.activity.result.ActivityResultCallback
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.belvafen.yfbpd.storage.MmkvDataManager

/**
 * The callbacks behave the same for every instance.
 */
class CompositeCallbacks(
    private val mode: Int
) : TabLayoutMediator.TabConfigurationStrategy, ActivityResultCallback<Any> {

    /**
     * TabMediator配置回调
     * 为Tab设置标题 VIP
     */
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        // position is ignored, so each tab the mediator configures receives the identical title.
        tab.text = "VIP"
    }

    override fun onActivityResult(result: Any) {
        // The result must be a Boolean; a value of any other type throws ClassCastException here.
        val isGranted = result as Boolean
        if (isGranted) {
            // Only a true result deletes both keys. A false result leaves them as they were, and
            // the ?. calls do nothing while userMmkv is null.
            MmkvDataManager.userMmkv?.remove("NOTIFICATION_PERMISSION_NEEDED")
            MmkvDataManager.userMmkv?.remove("NOTIFICATION_PERMISSION_PROMPTED")
        }
    }

    companion object {

        /**
         * Each cast helper in this companion throws ClassCastException when its argument is of
         * another type.
         */
        fun toImageDecoderSource(imageDecoder: Any): ImageDecoder.Source {
            return imageDecoder as ImageDecoder.Source
        }

        fun toLocaleList(localeList: Any): LocaleList {
            return localeList as LocaleList
        }

        fun toGnssStatus(gnssStatus: Any): GnssStatus {
            return gnssStatus as GnssStatus
        }

        fun displayP3ColorSpace(): ColorSpace.Named {
            return ColorSpace.Named.DISPLAY_P3
        }

        fun topInset(insets: Insets): Int {
            return insets.top
        }

        fun hardwareBitmapConfig(): Bitmap.Config {
            return Bitmap.Config.HARDWARE
        }

        fun rightInset(insets: Insets): Int {
            return insets.right
        }

        fun bottomInset(insets: Insets): Int {
            return insets.bottom
        }

        /**
         * Only writes the field on the given LayoutParams object.
         */
        fun setLayoutInDisplayCutoutMode(layout: WindowManager.LayoutParams, mode: Int) {
            layout.layoutInDisplayCutoutMode = mode
        }
    }
}
