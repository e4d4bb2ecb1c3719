package com.obdario.common.systembar;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Heights of the system bars around an activity's content, read from the platform's dimensions.
 */
public class ScreenMetrics {

    private final int statusBarHeight;
    private final int actionBarHeight;
    private final int navigationBarHeight;

    public ScreenMetrics(Activity activity) {
        Resources res = activity.getResources();
        statusBarHeight = systemDimension(res, "status_bar_height");
        navigationBarHeight = systemDimension(res, "navigation_bar_height");
        TypedValue value = new TypedValue();
        // A theme without actionBarSize gives 0; otherwise the dimension is converted to pixels
        // for this display.
        actionBarHeight = activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)
                ? TypedValue.complexToDimensionPixelSize(value.data, res.getDisplayMetrics()) : 0;
    }

    private static int systemDimension(Resources res, String name) {
        // getIdentifier answers 0 for an unknown name, so a missing dimension counts as height 0.
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The status bar above the content. */
    public int getTopInset() {
        return statusBarHeight;
    }

    /** The action bar, which a full-screen window also lays its content under. */
    public int getBottomInset() {
        return actionBarHeight;
    }

    public int getNavigationBarHeight() {
        return navigationBarHeight;
    }

    public boolean hasNavigationBar() {
        // A device without the dimension counts as having no navigation bar.
        return navigationBarHeight > 0;
    }
}
