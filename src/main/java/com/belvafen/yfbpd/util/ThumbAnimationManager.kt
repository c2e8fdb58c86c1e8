/*
 * Animates a toggle thumb from one margin value to another and offers a per-channel ARGB colour
 * blend. Each frame goes to a ThumbModeAnimationListener, which receives this manager together
 * with the thumb, the track and both mode labels.
 */
package com.belvafen.yfbpd.util

import android.animation.ValueAnimator
import android.graphics.Color
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import unnamed.ThumbModeAnimationListener

class ThumbAnimationManager {
    
    fun animateThumb(
        thumb: ImageView,
        track: ImageView,
        startMargin: Float,
        endMargin: Float,
        fastModeText: TextView,
        globalModeText: TextView
    ) {
        // Each call creates and starts a new animator; an animator started by an earlier call is
        // not cancelled here.
        val valueAnimator = ValueAnimator.ofFloat(
            startMargin,
            endMargin
        ).apply {
            duration = 250
            // With an overshoot tension of 0.8, the animated value passes endMargin slightly
            // before settling back. Listeners can therefore see values outside the startMargin to
            // endMargin range.
            interpolator = OvershootInterpolator(0.8f)
            addUpdateListener(
                ThumbModeAnimationListener(
                    thumbView = thumb,
                    trackView = track,
                    thumbAnimationManager = this@ThumbAnimationManager,
                    fastModeText = fastModeText,
                    globalModeText = globalModeText
                )
            )
        }
        
        valueAnimator.start()
    }
    
    /**
     * Interpolates each ARGB channel linearly and on its own, then truncates toward zero. For
     * example, fraction 0.5 with red going from 0 to 255 gives 127.5, which becomes 127. A
     * fraction outside 0..1 can push a channel beyond 0..255, and the value is not clamped before
     * Color.argb.
     */
    fun blendColor(fraction: Float, startColor: Int, endColor: Int): Int {
        val startA = Color.alpha(startColor)
        val startR = Color.red(startColor)
        val startG = Color.green(startColor)
        val startB = Color.blue(startColor)
        
        val endA = Color.alpha(endColor)
        val endR = Color.red(endColor)
        val endG = Color.green(endColor)
        val endB = Color.blue(endColor)
        
        val currentA = (startA + (endA - startA) * fraction).toInt()
        val currentR = (startR + (endR - startR) * fraction).toInt()
        val currentG = (startG + (endG - startG) * fraction).toInt()
        val currentB = (startB + (endB - startB) * fraction).toInt()
        
        return Color.argb(currentA, currentR, currentG, currentB)
    }
}
