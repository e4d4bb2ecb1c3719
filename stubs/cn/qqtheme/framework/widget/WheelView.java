/* Stand-in for AndroidPicker's WheelView (not served by the registry): a scrolling wheel of text
 * items, here drawn by the platform's NumberPicker. */
package cn.qqtheme.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class WheelView extends NumberPicker {

    public interface OnItemSelectListener {
        void onSelected(int index);
    }

    /** The line around the chosen item: its share of the width, colour, alpha and thickness. */
    public static class DividerConfig {
        float ratio, thick;
        int color, alpha = 255;

        public DividerConfig setRatio(float ratio) {
            this.ratio = ratio;
            return this;
        }

        public DividerConfig setColor(int color) {
            this.color = color;
            return this;
        }

        public DividerConfig setAlpha(int alpha) {
            this.alpha = alpha;
            return this;
        }

        public DividerConfig setThick(float thick) {
            this.thick = thick;
            return this;
        }
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setItems(String[] items, int index) {
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(items.length - 1);
        setDisplayedValues(items);
        setValue(Math.max(0, index));
    }

    public int getSelectedIndex() {
        return getValue();
    }

    /** NumberPicker always shows three rows. */
    public void setVisibleItemCount(int count) {
    }

    /**
     * Only the thickness is used in this stub; the library's wheel also draws the divider's
     * colour, alpha and width ratio.
     */
    public void setDividerConfig(DividerConfig config) {
        setSelectionDividerHeight(Math.round(config.thick));
    }

    public void setOnItemSelectListener(final OnItemSelectListener listener) {
        setOnValueChangedListener((picker, oldVal, newVal) -> listener.onSelected(newVal));
    }
}
