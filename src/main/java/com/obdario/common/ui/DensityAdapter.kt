package com.obdario.common.ui

import android.app.Activity
import android.content.res.Resources
import android.util.DisplayMetrics

/**
 * Rescales display density so designSize units span the screen width or height. The result is
 * written into both the activity's and the application's DisplayMetrics.
 */
object DensityAdapter {
    fun adaptDensity(activity: Activity, designSize: Int) {
        adaptDensityByAxis(activity, designSize, true)
    }

    fun adaptDensityByAxis(activity: Activity, designSize: Int, byWidth: Boolean) {
        val systemDisplayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
        val appDisplayMetrics: DisplayMetrics =
            activity.application.resources.displayMetrics
        val aDisplayMetrics: DisplayMetrics = activity.resources.displayMetrics
        if (byWidth) {
            // For example, 1080 px wide with designSize 360 gives density 3.0 and densityDpi 480;
            // designSize must be positive.
            aDisplayMetrics.density = aDisplayMetrics.widthPixels.toFloat() / designSize
        } else {
            aDisplayMetrics.density = aDisplayMetrics.heightPixels.toFloat() / designSize
        }
        aDisplayMetrics.densityDpi = (160 * aDisplayMetrics.density).toInt()
        aDisplayMetrics.scaledDensity =
            aDisplayMetrics.density * (systemDisplayMetrics.scaledDensity / systemDisplayMetrics.density)
        appDisplayMetrics.density = aDisplayMetrics.density
        appDisplayMetrics.densityDpi = aDisplayMetrics.densityDpi
        appDisplayMetrics.scaledDensity = aDisplayMetrics.scaledDensity
    }
}
