/* Stand-in for QBadgeView (q.rorbin:badgeview, not served by the registry): a red count bubble
 * drawn over the view it is bound to, hidden at zero. */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class QBadgeView extends View {
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int number;
    private int gravity = Gravity.END | Gravity.TOP;
    private float offsetX, offsetY;

    public QBadgeView(Context context) {
        super(context);
        circle.setColor(Color.RED);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        setBadgeTextSize(11, true);
        setVisibility(GONE);
    }

    public QBadgeView setBadgeTextSize(float size, boolean isSpValue) {
        text.setTextSize(isSpValue ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()) : size);
        invalidate();
        return this;
    }

    public QBadgeView setBadgeGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
        return this;
    }

    /**
     * The flag is ignored and no shadow is ever drawn here, while the library can draw one under
     * the badge.
     */
    public QBadgeView setShowShadow(boolean showShadow) {
        return this;
    }

    public QBadgeView setGravityOffset(float x, float y, boolean isDpValue) {
        float scale = isDpValue ? getResources().getDisplayMetrics().density : 1;
        offsetX = x * scale;
        offsetY = y * scale;
        invalidate();
        return this;
    }

    /** Lays the badge over the target: both go into a frame that takes the target's place. */
    public QBadgeView bindTarget(View target) {
        ViewGroup parent = target == null ? null : (ViewGroup) target.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout frame = new FrameLayout(getContext());
            frame.addView(target, new FrameLayout.LayoutParams(params.width, params.height));
            frame.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            parent.addView(frame, index, params);
        }
        return this;
    }

    /** Takes the target's size (measured first in the frame), so the frame stays the target's. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View target = ((ViewGroup) getParent()).getChildAt(0);
        setMeasuredDimension(target.getMeasuredWidth(), target.getMeasuredHeight());
    }

    public QBadgeView setBadgeNumber(int number) {
        this.number = number;
        // In this stub zero and every negative number hide the badge, while the library hides it
        // only at zero and shows a dot with no text for a negative number.
        setVisibility(number > 0 ? VISIBLE : GONE);
        invalidate();
        return this;
    }

    public int getBadgeNumber() {
        return number;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (number <= 0) {
            return;
        }
        String label = number > 99 ? "99+" : String.valueOf(number);
        float radius = Math.max(text.getTextSize(), text.measureText(label)) / 2 + 4;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        float cx = horizontal == Gravity.CENTER_HORIZONTAL ? getWidth() / 2f
                : horizontal == Gravity.START || horizontal == Gravity.LEFT ? radius + offsetX : getWidth() - radius - offsetX;
        float cy = vertical == Gravity.CENTER_VERTICAL ? getHeight() / 2f
                : vertical == Gravity.BOTTOM ? getHeight() - radius - offsetY : radius + offsetY;
        canvas.drawCircle(cx, cy, radius, circle);
        canvas.drawText(label, cx, cy - (text.descent() + text.ascent()) / 2, text);
    }
}
