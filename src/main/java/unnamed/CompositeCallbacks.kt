package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Insets
import android.location.GnssStatus
import android.os.LocaleList
import android.view.WindowManager
import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.shape.CornerSize
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.FirebaseCommonRegistrar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.platforminfo.LibraryVersionComponent
import com.belvafen.yfbpd.storage.MmkvDataManager

/**
 * mode matters only to extract. The other callbacks behave the same for every instance.
 */
class CompositeCallbacks(
    private val mode: Int
) : LibraryVersionComponent.VersionExtractor<Context>, OnFailureListener, TabLayoutMediator.TabConfigurationStrategy, ActivityResultCallback<Any>, ShapeAppearanceModel.CornerSizeUnaryOperator {

    /**
     * Modes 8, 9 and 10 map to c, b and d. Every other mode, including unlisted ones, uses a.
     */
    override fun extract(context: Context): String {
        return when (mode) {
            8 -> FirebaseCommonRegistrar.c(context)
            9 -> FirebaseCommonRegistrar.b(context)
            10 -> FirebaseCommonRegistrar.d(context)
            /*
             * 默认分支：提取通用模块版本
             */
            else -> FirebaseCommonRegistrar.a(context)
        }
    }

    override fun onFailure(e: Exception) {
        // Every failure is passed to FirebaseCrashlytics.a unchanged.
        FirebaseCrashlytics.a(e)
    }

    /**
     * TabMediator配置回调
     * 为Tab设置标题 VIP
     */
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        // Every tab gets the same label, whatever its position.
        tab.text = "VIP"
    }

    override fun apply(cornerSize: CornerSize): CornerSize {
        return MaskableFrameLayout.a(cornerSize)
    }

    override fun onActivityResult(result: Any?) {
        // result must be a Boolean; null or any other type throws.
        val isGranted = result as Boolean
        if (isGranted) {
            // Both flags are cleared only on a grant, and a denial leaves them in place. If
            // userMmkv is null, nothing is removed.
            MmkvDataManager.userMmkv?.remove("NOTIFICATION_PERMISSION_NEEDED")
            MmkvDataManager.userMmkv?.remove("NOTIFICATION_PERMISSION_PROMPTED")
        }
    }

    /**
     * Each cast throws ClassCastException on a wrong argument type. The other helpers read or set
     * a single framework field.
     */
    companion object {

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

        fun setLayoutInDisplayCutoutMode(layout: WindowManager.LayoutParams, mode: Int) {
            layout.layoutInDisplayCutoutMode = mode
        }
    }
}
