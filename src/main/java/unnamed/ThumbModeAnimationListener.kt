/*
 * On each animator frame, moves the thumb to the animated X offset and shifts both mode labels'
 * colors by how far the thumb is along the track.
 */
package unnamed

import android.animation.ValueAnimator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.util.ThumbAnimationManager

class ThumbModeAnimationListener(
    private val thumbView: ImageView,
    private val trackView: ImageView,
    private val thumbAnimationManager: ThumbAnimationManager,
    private val fastModeText: TextView,
    private val globalModeText: TextView,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val animatedValue = animation.animatedValue as Float
        thumbView.translationX = animatedValue

        val maxTrackTranslation = (trackView.width - thumbView.width).toFloat()
        // Progress is the offset over the free track width: a 200 px track and an 80 px thumb
        // leave 120, so an offset of 60 gives 0.5.
        val normalizedProgress = animatedValue / maxTrackTranslation
        val activeColor = ContextCompat.getColor(thumbView.context, R.color.colorAccent)
        val inactiveColor = ContextCompat.getColor(thumbView.context, R.color.colorText)

        // The two color arguments are swapped between the labels, so at any progress the labels
        // get opposite blends.
        fastModeText.setTextColor(thumbAnimationManager.blendColor(normalizedProgress, activeColor, inactiveColor))
        globalModeText.setTextColor(thumbAnimationManager.blendColor(normalizedProgress, inactiveColor, activeColor))
    }
}
