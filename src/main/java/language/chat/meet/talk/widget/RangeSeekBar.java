/*
 * Values and pixels are converted both ways by xOf and valueAt, which inset the track by the thumb
 * radius (a quarter of the view height) so that a thumb at either end stays inside the view.
 * onDraw paints the full track in the line colour, then the chosen span and both thumbs in the
 * primary colour. A touch down picks which thumb to move. That touch and every later event of the
 * gesture then move that thumb, redraw, and report the new pair.
 */
package language.chat.meet.talk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import language.chat.meet.talk.R;

/**
 * A bar with two thumbs that picks a range between 14 and 60. Only dragging a thumb tells the
 * listener; setValue does not.
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float min, float max);
    }

    private final float lowest = 14, highest = 60;
    private float min = lowest, max = highest;
    private boolean draggingMin;
    private OnRangeChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setValue(float min, float max) {
        // Arguments are put in order and clipped to the range: setValue(70, 20) gives min =
        // max(14, 20) = 20 and max = min(60, 70) = 60.
        this.min = Math.max(lowest, Math.min(min, max));
        this.max = Math.min(highest, Math.max(min, max));
        invalidate();
    }

    private float thumbRadius() {
        return getHeight() / 4f;
    }

    private float xOf(float value) {
        float r = thumbRadius();
        return r + (getWidth() - 2 * r) * (value - lowest) / (highest - lowest);
    }

    private float valueAt(float x) {
        float r = thumbRadius();
        // Example: width 200 and height 40 give radius 10, so x = 100 maps to 14 + (90 / 180) × 46
        // = 37. Touches beyond either end clip to 14 or 60.
        float value = lowest + (x - r) / (getWidth() - 2 * r) * (highest - lowest);
        return Math.max(lowest, Math.min(highest, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(y / 4);
        paint.setColor(getResources().getColor(R.color.gry_line));
        canvas.drawLine(xOf(lowest), y, xOf(highest), y, paint);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        canvas.drawLine(xOf(min), y, xOf(max), y, paint);
        canvas.drawCircle(xOf(min), y, thumbRadius(), paint);
        canvas.drawCircle(xOf(max), y, thumbRadius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = valueAt(event.getX());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The nearer thumb wins. A tie goes to max unless the touch is left of min, so two
            // thumbs stacked on one value can still be pulled apart in either direction.
            draggingMin = Math.abs(value - min) < Math.abs(value - max) || value < min;
            // Stops a scrolling parent from taking the rest of the gesture away from the bar.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (draggingMin) {
            // Each thumb is held back at the other one, so min never passes max.
            min = Math.min(value, max);
        } else {
            max = Math.max(value, min);
        }
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, min, max);
        }
        return true;
    }
}
