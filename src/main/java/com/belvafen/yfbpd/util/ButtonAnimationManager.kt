/*
 * Runs two animations on a power button. The breathing loop reposts a Runnable on a main-thread
 * Handler, stepping the icon through 11 frames forward and back while pulsing the text colour. The
 * connecting animation wraps the icon in a clipped FrameLayout with a trailing copy and slides
 * both with an infinite ValueAnimator. startConnectingAnimation stops breathing first.
 * stopConnectingAnimation unwraps the icon back into its original parent. hostFragment gates the
 * work: the breathing loop stops reposting once the fragment is no longer added, and the icon is
 * only restored while it is added.
 */
package com.belvafen.yfbpd.util

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.ui.ViewCreatedHolder
import kotlin.math.sin

/**
 * 按钮动画管理器
 * 管理呼吸动画和连接动画（左右平移滚动效果）
 */
class ButtonAnimationManager(
    private val context: Context
) {
    /**
     * Non-null means a breathing loop has been started and not stopped; it is the guard against
     * starting a second loop.
     */
    private var handler: Handler? = null
    private var frameIndex = 0  // 帧索引
    private var animator: ValueAnimator? = null
    private var animationLayout: FrameLayout? = null
    var hostFragment: ViewCreatedHolder? = null
    var isConnecting = false

    /**
     * 启动呼吸动画
     */
    fun startBreathingAnimation(powerStatus: TextView, powerIcon: ImageView, force: Boolean) {
        // Returns early when force is set or a loop already exists, so repeated calls never stack
        // runnables.
        if (force || handler != null) return

        // 颜色定义
        val colorStart = ContextCompat.getColor(context, R.color.white)
        val colorEnd = ContextCompat.getColor(context, R.color.colorAccent)

        // 图标帧资源 - 使用0-10次序闪现
        val frameIds = arrayOf(
            R.drawable.action_icon_power0,
            R.drawable.action_icon_power1,
            R.drawable.action_icon_power2,
            R.drawable.action_icon_power3,
            R.drawable.action_icon_power4,
            R.drawable.action_icon_power5,
            R.drawable.action_icon_power6,
            R.drawable.action_icon_power7,
            R.drawable.action_icon_power8,
            R.drawable.action_icon_power9,
            R.drawable.action_icon_power10
        )

        frameIndex = 0
        powerIcon.setImageResource(frameIds[0])
        powerStatus.setTextColor(colorStart)
        
        val handler = Handler(Looper.getMainLooper())
        this.handler = handler
        // One cycle is 20 steps (frameIndex 0..19), each 120 ms apart, so a full pulse lasts 2.4
        // s.
        val TOTAL_FRAMES = 20
        val animationRunnable = object : Runnable {
            override fun run() {
                // When the fragment is not added, the runnable neither draws nor reposts, so the
                // loop ends. The handler field stays set until stopBreathingAnimation, so later
                // start calls still return early.
                if (hostFragment?.fragment?.isAdded == true) {
                    // 双向播放：0-10-0的效果
                    val currentFrame = if (frameIndex < 11) {
                        // 前半段：从0播放到10
                        frameIndex
                    } else {
                        // 后半段：从10播放到0
                        TOTAL_FRAMES - frameIndex
                    }
                    // frameIndex 0..10 maps to the same frame, and 11..19 maps to 20 - index (for
                    // example 13 gives 7), playing 0→10→1 before wrapping to 0.
                    powerIcon.setImageResource(frameIds[currentFrame])

                    // 颜色过渡计算（触发视觉动画）
                    val t = ((sin(frameIndex.toFloat() / TOTAL_FRAMES * Math.PI) + 1) / 2.5).toFloat()
                    // sin(i/20·π) stays between 0 and 1 for i in 0..19, so t ranges from 0.4 (i=0)
                    // to 0.8 (i=10). The text therefore moves 40%–80% of the way toward colorEnd
                    // and never reaches either pure colour.
                    val r = (Color.red(colorStart) + (Color.red(colorEnd) - Color.red(colorStart)) * t).toInt()
                    val g = (Color.green(colorStart) + (Color.green(colorEnd) - Color.green(colorStart)) * t).toInt()
                    val b = (Color.blue(colorStart) + (Color.blue(colorEnd) - Color.blue(colorStart)) * t).toInt()
                    val alpha = (Color.alpha(colorStart) + (Color.alpha(colorEnd) - Color.alpha(colorStart)) * t).toInt()
                    powerStatus.setTextColor(Color.argb(alpha, r, g, b))
                    frameIndex = (frameIndex + 1) % TOTAL_FRAMES
                    // Reposts through the field, not the local, so once stopBreathingAnimation
                    // nulls it no further step is queued.
                    this@ButtonAnimationManager.handler?.postDelayed(this, 120L)
                }
            }
        }

        handler.post(animationRunnable)
    }

    /**
     * 启动连接动画（左右平移滚动效果）
     */
    fun startConnectingAnimation(powerIcon: ImageView) {
        // Clears any running animation first, so only one wrapper layout and animator exist at a
        // time.
        stopBreathingAnimation()
        stopConnectingAnimation()
        isConnecting = true
        // A zero width means layout has not happened yet; the method re-invokes itself after
        // layout, because the slide distance is computed from the width.
        if (powerIcon.width == 0) {
            // 尚未完成布局，布局完成后重新启动
            powerIcon.doOnLayoutOnce(powerIcon.findViewTreeLifecycleOwner()) {
                startConnectingAnimation(powerIcon)
            }
            return
        }
        val iconWidth = powerIcon.width
        val iconLayoutParams = powerIcon.layoutParams
        // The wrapper is 70% of the icon's layout width and equally tall, centred. Clipping hides
        // whatever part of the two sliding icons falls outside it.
        val animationLayout = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                (iconLayoutParams.width * 0.7).toInt(),
                iconLayoutParams.height
            ).apply {
                gravity = Gravity.CENTER
            }
            clipChildren = true
            clipToOutline = true
        }
        // Swaps the icon out of its parent and puts the wrapper in its place, then nests the icon
        // inside the wrapper.
        val parent = powerIcon.parent as ViewGroup
        parent.removeView(powerIcon)
        parent.addView(animationLayout)
        // The icon is added before trailingIcon so it is child 0, which stopConnectingAnimation
        // relies on to restore it.
        animationLayout.addView(powerIcon)

        // 创建跟随的动画图标
        val trailingIcon = ImageView(context).apply {
            id = View.generateViewId()
            
            // 使用ing代替原始图标
            setImageResource(R.drawable.action_icon_ing)
            
            // 设置布局参数，确保与原图标大小一致
            layoutParams = FrameLayout.LayoutParams(
                iconLayoutParams.width,
                iconLayoutParams.height,
                Gravity.CENTER
            )
        }
        // Added second, so it is child 1; stopConnectingAnimation treats child 0 as the original
        // icon.
        animationLayout.addView(trailingIcon)
        
        // 将原始图标设置为连接动画图标
        powerIcon.setImageResource(R.drawable.action_icon_ing)

        // 创建平移动画
        // 原理：原始图标右移，展示跟随的动画图标
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // One slide across the full icon width takes 1.5 s, and the animation restarts from 0
            // indefinitely.
            duration = 1500L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                if (!isConnecting) return@addUpdateListener
                val progress = animation.animatedValue as Float
                // With width 100 and progress 0.5, powerIcon sits at +50 and trailingIcon at -50.
                // The pair always spans one icon width with no gap, repeating every 1.5 s.
                val translationX = progress * powerIcon.width
                powerIcon.translationX = translationX
                trailingIcon.translationX = translationX - powerIcon.width
            }
        }
        // Kept in fields so stopConnectingAnimation can cancel the animator and unwrap the icon
        // later.
        this.animator = animator
        this.animationLayout = animationLayout
        LogUtils.info("ButtonAnimationManager: Starting connecting animation, iconWidth=$iconWidth")
        animator.start()
    }

    /**
     * 停止呼吸动画
     */
    fun stopBreathingAnimation() {
        // Dropping every queued message stops the loop. Nulling the handler lets
        // startBreathingAnimation run again, and the frame restarts at 0.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        frameIndex = 0
    }

    /**
     * 停止连接动画
     * 移除动画布局并将原图标放回原容器
     */
    fun stopConnectingAnimation() {
        animator?.cancel()
        animator = null
        
        // Restoring the view tree only while the fragment is added. Otherwise only the references
        // are dropped and the wrapper stays wherever it is.
        if (animationLayout != null && hostFragment?.fragment?.isAdded == true) {
            // 从容器移除动画布局
            val container = animationLayout?.parent as? ViewGroup
            if (container != null) {
                // 获取动画布局中的图标
                val animationIcon = animationLayout?.getChildAt(0) as? ImageView
                
                if (animationIcon != null) {
                    // 重置图标位置
                    animationIcon.translationX = 0f
                    
                    // 从动画布局中移除图标
                    animationLayout?.removeView(animationIcon)
                    
                    // 将图标移回容器，使用原始布局参数
                    container.removeView(animationLayout)
                    
                    // Re-added as the container's last child with the layout params the icon
                    // currently holds; translation is reset first so it does not stay shifted.
                    container.addView(animationIcon, animationIcon.layoutParams)
                }
            }
        }
        
        // Always cleared, so the next connecting run builds a fresh wrapper.
        animationLayout = null
        isConnecting = false
    }
}
