/*
 * Slides two icons left together as a Float animator progress runs, each moving by progress times
 * the first icon's width, with the second icon starting 0.9 widths to the right.
 */
package unnamed

import android.animation.ValueAnimator
import android.widget.ImageView
import com.belvafen.yfbpd.util.ButtonAnimationManager
import com.belvafen.yfbpd.util.LogUtils

/**
 * 动画更新监听器 - 逐步更新图标位置
 */
class IconTranslationUpdater(
    val animationManager: ButtonAnimationManager,
    val firstIcon: ImageView,
    val secondIcon: ImageView
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The `!= true` comparison also stops updates when hostFragment or its fragment is null.
        if (animationManager.hostFragment?.fragment?.isAdded != true) return

        val progress = animation.animatedValue as Float
        val iconWidth = firstIcon.width.toFloat()

        // 宽度尚未测量时跳过
        if (iconWidth == 0f) {
            LogUtils.warn("ButtonAnimationManager: iconWidth is 0 during animation", null)
            return
        }

        val translation = progress * iconWidth
        firstIcon.translationX = -translation
        // Example: progress 0.5 and width 100 put the first icon at -50 and the second at 90 - 50
        // = 40.
        secondIcon.translationX = (1 - 0.1f) * iconWidth - translation
    }
}
