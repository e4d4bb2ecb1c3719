package com.obdario.common.systembar

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * Colours an activity's status bar: dark icons on a light bar where the system has them, else the
 * bar is darkened by the given alpha so light icons stay readable. Content stays below the bar.
 */
class StatusBarHelper private constructor(private val activity: Activity) {
    private var darkFont = false
    private var alpha = 0f

    fun setDarkFont(darkFont: Boolean, alpha: Float): StatusBarHelper {
        this.darkFont = darkFont
        this.alpha = alpha
        return this
    }

    /**
     * Call setDarkFont first; the defaults give a fully transparent black bar with light icons.
     */
    fun init() {
        val window = activity.window
        // Without this flag the window ignores statusBarColor.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val decor = window.decorView
        // The light status bar flag exists from API 23, so older systems take the darkened bar.
        if (darkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = Color.WHITE
            decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Alpha 0 to 1 becomes 0 to 255: 0.3 gives 76.
            window.statusBarColor = Color.argb((alpha * 255).toInt(), 0, 0, 0)
            // Clears the flag so an earlier light setting cannot leave dark icons on a dark bar.
            decor.systemUiVisibility = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = StatusBarHelper(activity)
    }
}
