/*
 * Handles touches either for a drag-start helper or for the two-position route-mode slider of a
 * HomeFragment. In slider mode, ACTION_DOWN records the drag start in fragment fields. ACTION_MOVE
 * slides the thumb inside the track and blends the two mode labels' colors by position. ACTION_UP
 * or ACTION_CANCEL snaps the thumb to the nearer end and animates it. When the mode changed, it
 * also stores the new mode and refreshes the connection if the launch state is true. The
 * thumbDragging flag links these phases, so a move or release without a prior down is consumed but
 * does nothing.
 */
package unnamed

import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.DragStartHelper
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.HomeFragment

/**
 * The type of owner depends on mode. Mode 0 expects a DragStartHelper, mode 1 the HomeFragment
 * whose thumb is dragged, and any other value returns false. A mismatched pair throws
 * ClassCastException on the first touch.
 */
class ModeSwitchTouchListener(
    private val owner: Any,
    private val mode: Int
) : View.OnTouchListener {

    override fun onTouch(
        v: View,
        event: MotionEvent
    ): Boolean =
        when (mode) {
            // Mode 0 hands the event straight to the DragStartHelper and returns its result.
            0 -> (owner as DragStartHelper).onTouch(v, event)
            1 -> {
                // 模式切换滑块拖动
                val fragment = owner as HomeFragment
                // maxBound is the thumb's travel: a 300 px track and a 100 px thumb allow
                // translations from 0 to 200. It is recomputed from the current widths on every
                // event.
                val maxBound = (fragment.modeSwitchTrack.width - fragment.modeSwitchThumb.width).toFloat()

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        fragment.thumbDragging = true
                        // Screen coordinates are used because the thumb itself moves under the
                        // finger, which would shift view-relative positions.
                        fragment.thumbStartX = event.rawX
                        fragment.thumbStartTranslationX = v.translationX
                        true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (fragment.thumbDragging) {
                            // Example: start translation 50 and a finger moving from rawX 400 to
                            // 520 give 50 + 120 = 170. A move to rawX 600 would give 250, which is
                            // clamped to 200.
                            val newX = (fragment.thumbStartTranslationX + (event.rawX - fragment.thumbStartX)).coerceIn(0f, maxBound)
                            v.translationX = newX
                            val manager = fragment.thumbAnimationManager
                            // The ratio runs from 0 at the left end to 1 at the right; 170 of 200
                            // gives 0.85.
                            val progressRatio = newX / maxBound

                            // Color Transition
                            fragment.tvModeFast.setTextColor(
                                manager.blendColor(progressRatio, ContextCompat.getColor(fragment.requireContext(), R.color.colorAccent), ContextCompat.getColor(fragment.requireContext(), R.color.colorText))
                            )
                            // The color pair is passed in the reverse order of the fast label's
                            // pair, so each label gets the other's start and end colors.
                            fragment.tvModeGlobal.setTextColor(
                                manager.blendColor(progressRatio, ContextCompat.getColor(fragment.requireContext(), R.color.colorText), ContextCompat.getColor(fragment.requireContext(), R.color.colorAccent))
                            )
                        }
                        // A move is consumed even when no drag is active.
                        true
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (fragment.thumbDragging) {
                            fragment.thumbDragging = false
                            // Snap rule: with maxBound 200 the midpoint is 100, so a release at
                            // 99.9 goes to 0 and a release at 100 or more goes to 200.
                            val midpoint = maxBound / 2

                            // 确定滑块目标位置
                            val targetX = if (v.translationX < midpoint) 0f else maxBound
                            // The old mode is kept so that saving and refreshing are skipped when
                            // the thumb settles on the same side. The new mode is 0 for the left
                            // end and 1 for the right.
                            val oldMode = fragment.routeMode

                            // 更新模式状态
                            fragment.routeMode = if (targetX < midpoint) 0 else 1

                            // 触发动画
                            fragment.thumbAnimationManager.animateThumb(
                                fragment.modeSwitchThumb,
                                fragment.modeSwitchTrack,
                                v.translationX,
                                targetX,
                                fragment.tvModeFast,
                                fragment.tvModeGlobal
                            )

                            // 模式变化时保存，并在需要时刷新连接
                            if (oldMode != fragment.routeMode) {
                                // refreshConnection runs only when launchStateLiveData holds true;
                                // a null or false value skips it.
                                MmkvDataManager.encryptedStore.putInt("ROUTE_MODE", fragment.routeMode)
                                if (YunbaoApplication.launchStateLiveData.value == true) {
                                    fragment.refreshConnection()
                                }
                            }
                        }
                        // Release and cancel are consumed whether or not a drag was active, while
                        // all other actions return false.
                        true
                    }

                    else -> false
                }
            }
            else -> false
        }
}
