/*
 * Tints drawables and builds two-state checked/normal color lists. Colors for those lists come
 * from either color resources or theme attributes through resolveColor.
 */
package com.obdario.common.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;

/**
 * FileName: com.obdario.common.ui.DrawableUtil
 *
 */

public class DrawableUtil {

    /**
     * 将drawable上色
     *
     * @param color    -1 代表不改变颜色
     */
    public static Drawable tint(Drawable drawable, @ColorInt int color) {
        if (drawable == null) {
            return null;
        }
        // -1 as an ARGB int is opaque white (0xFFFFFFFF), so that exact color also leaves the
        // drawable untinted.
        if (color == -1) {
            return drawable;
        }
        // wrap makes setTint work on older platform versions. mutate keeps the tint from spreading
        // to other drawables that share the same constant state.
        Drawable r = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(r.mutate(), color);
        return r;
    }


    /**
     * A ColorStateList uses the first state set that matches, so the checked entry must come
     * before the empty set, which matches every state.
     */
    public static ColorStateList createColorStateList(Context con, @ColorRes int normal, @ColorRes int checked) {
        int[] colors = new int[2];
        int normalColor = resolveColor(con, normal);
        colors[0] = resolveColor(con, checked);
        colors[1] = normalColor;
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_checked};
        states[1] = new int[0];
        return new ColorStateList(states, colors);
    }

    /**
     * res is treated as a resource id. Its type name decides the path: an attr resolves through
     * the current theme, a color is read directly, and any other type or a null context gives 0.
     */
    public static int resolveColor(Context con, @ColorInt int res) {
        if (con == null) {
            return 0;
        }
        Resources.Theme theme = con.getTheme();
        String typeName = con.getResources().getResourceTypeName(res);
        switch (typeName) {
            case "attr":
                TypedValue typedValue = new TypedValue();
                theme.resolveAttribute(res, typedValue, true);
                return typedValue.data;
            case "color":
                return con.getResources().getColor(res);
            default:
                return 0;
        }
    }
}
