/*
 * Every touch goes to both a pinch detector and a tap detector, and the view always consumes the
 * event. Zoom works by changing the view's own scaleX, scaleY and pivot rather than an image
 * matrix, and the two scales are always kept equal. A double tap does not count as a confirmed
 * single tap, so only a lone tap reaches the listener.
 */
package language.chat.meet.talk.widget

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/**
 * An image that can be pinched to zoom (1x to 4x, about the fingers); a single tap asks the
 * listener to close it.
 */
class ScaleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    interface ClickCloseListener {
        fun onClickClose()
    }

    private var listener: ClickCloseListener? = null

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            pivotX = detector.focusX
            pivotY = detector.focusY
            // The scale compounds over each step of the pinch. For example, 3.5 times a step
            // factor of 1.5 gives 5.25, which is held at 4; pinching in never goes below the
            // natural size.
            scaleX = (scaleX * detector.scaleFactor).coerceIn(1f, 4f)
            scaleY = scaleX
            return true
        }
    })

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            listener?.onClickClose()
            return true
        }
    })

    fun setClickCloseListener(listener: ClickCloseListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        tapDetector.onTouchEvent(event)
        return true
    }
}
