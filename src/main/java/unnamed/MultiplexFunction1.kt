package unnamed

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.arch.core.util.Function
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Transformations
import com.belvafen.yfbpd.service.YunbaoServiceManager
import com.belvafen.yfbpd.ui.HomeFragment
import com.belvafen.yfbpd.util.ButtonAnimationManager
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.Utils
import com.belvafen.yfbpd.util.ViewLayoutCallbacksKt
import kotlinx.coroutines.android.HandlerContext
import kotlin.Unit
import kotlin.jvm.internal.Ref

/**
 * The mode decides both the action and how first and second are cast; a pair that does not match
 * the mode throws ClassCastException on invoke.
 */
class MultiplexFunction1(
    @JvmField val mode: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : Function1<Any?, Any?> {

    override fun invoke(p0: Any?): Any? {
        when (mode) {
            0 -> {
                val animationManager = first as ButtonAnimationManager
                val buttonView = second as ImageView
                animationManager.startConnectingAnimation(buttonView)
                return Unit
            }
            1 -> {
                val dispatcher = first as HandlerContext
                val pendingRunnable = second as PendingNavigationRunnable
                val cause = p0 as Throwable
                // Removes the pending runnable from the dispatcher's handler so it will not run
                // after this is invoked; p0 must still be a Throwable or the cast above fails.
                dispatcher.handler.removeCallbacks(pendingRunnable)
                return Unit
            }
            2 -> {
                val textView = first as TextView
                val fragment = second as HomeFragment
                try {
                    val params = textView.getLayoutParams() as FrameLayout.LayoutParams
                    val density = fragment.getResources().getDisplayMetrics().density
                    // Height in dp, e.g. 1920 px at density 3.0 gives 640 dp, which falls in the
                    // 600 to 720 band.
                    val heightDp = fragment.getResources().getDisplayMetrics().heightPixels.toFloat() / density
                    val widthPx = fragment.getResources().getDisplayMetrics().widthPixels
                    if (heightDp < 600.0f) {
                        Utils.dpToPx(fragment.requireContext(), 18)
                    } else if (heightDp < 720.0f) {
                        Utils.dpToPx(fragment.requireContext(), 24)
                    } else {
                        Utils.dpToPx(fragment.requireContext(), 36)
                    }
                    // 17 is Gravity.CENTER.
                    params.gravity = 17
                    params.topMargin = Utils.dpToPx(fragment.requireContext(), 36)
                    params.bottomMargin = 0
                    textView.setLayoutParams(params)
                    LogUtils.info("HomeFragment: 屏幕密度: " + density + ", 屏幕高度(dp): " + heightDp + ", 调整状态文本位置")
                } catch (e: Exception) {
                    ErrorLogger.logError("HomeFragment powerStatus调整错误: ", e.message, null)
                }
                return Unit
            }
            3 -> {
                val titleView = first as View
                val fragment = second as HomeFragment
                // Runs the callback once after titleView's next layout, bound to the fragment's
                // view lifecycle.
                ViewLayoutCallbacksKt.doOnLayoutOnce(titleView, fragment.getViewLifecycleOwner(), HomeFragmentCallback(fragment, 3))
                return Unit
            }
            4 -> {
                val input = first as MediatorLiveData<Any?>
                val transformer = second as (Any?) -> Any?
                val rawValue = p0
                // Modes 4 to 6 pass p0 through unchanged together with input and second, and
                // return whatever the call returns.
                return Transformations.b(input, transformer, rawValue)
            }
            5 -> {
                val input = first as MediatorLiveData<Any?>
                val transformer = second as Ref.BooleanRef
                val rawValue = p0
                return Transformations.d(input, transformer, rawValue)
            }
            6 -> {
                val input = first as MediatorLiveData<Any?>
                val transformer = second as Function<Any?, Any?>
                val rawValue = p0
                return Transformations.c(input, transformer, rawValue)
            }
            else -> {
                val userId = first as Long
                val connectedFlag = second as Boolean
                val intent = p0 as Intent
                // First must be a Long and second a Boolean; p0 must be an Intent.
                return YunbaoServiceManager.putEmergencyStateExtras(userId, connectedFlag, intent)
            }
        }
    }
}
