/* Stand-in for AndroidPicker's ConvertUtils (not served by the registry): dp to pixels. */
package cn.qqtheme.framework.util;

import android.content.Context;

public class ConvertUtils {
    public static int toPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
