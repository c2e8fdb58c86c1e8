/*
 * Packs several unrelated callbacks into one class: mode picks the branch, and first and second
 * carry the captured values that the branch casts to its own types. Mode 0 starts a connecting
 * animation on an image button, 2 repositions a status TextView by screen height, 3 defers
 * HomeFragmentCallback until a view's first layout, and any other mode, including 1, adds
 * emergency-state extras to an Intent. Only the last branch reads the argument or returns
 * something other than Unit.
 */
package unnamed

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.belvafen.yfbpd.service.YunbaoServiceManager
import com.belvafen.yfbpd.ui.HomeFragment
import com.belvafen.yfbpd.util.ButtonAnimationManager
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.Utils
import com.belvafen.yfbpd.util.doOnLayoutOnce
import kotlin.Unit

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
            2 -> {
                val textView = first as TextView
                val fragment = second as HomeFragment
                try {
                    val params = textView.getLayoutParams() as FrameLayout.LayoutParams
                    val density = fragment.getResources().getDisplayMetrics().density
                    val heightDp = fragment.getResources().getDisplayMetrics().heightPixels.toFloat() / density
                    val widthPx = fragment.getResources().getDisplayMetrics().widthPixels
                    // Height is bucketed in dp. For example, 2340 px at density 3.0 gives 780 dp,
                    // so the margin is 36 dp; below 600 dp it is 18, and below 720 dp it is 24.
                    val topMargin = if (heightDp < 600.0f) {
                        Utils.dpToPx(fragment.requireContext(), 18)
                    } else if (heightDp < 720.0f) {
                        Utils.dpToPx(fragment.requireContext(), 24)
                    } else {
                        Utils.dpToPx(fragment.requireContext(), 36)
                    }
                    params.gravity = Gravity.CENTER
                    params.topMargin = topMargin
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
                titleView.doOnLayoutOnce(fragment.getViewLifecycleOwner()) { HomeFragmentCallback(fragment, 3)(it) }
                return Unit
            }
            else -> {
                val userId = first as Long
                val connectedFlag = second as Boolean
                val intent = p0 as Intent
                return YunbaoServiceManager.putEmergencyStateExtras(userId, connectedFlag, intent)
            }
        }
    }
}
