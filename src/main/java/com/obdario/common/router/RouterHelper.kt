/*
 * Wraps ARouter navigation by path. Each method builds a route for pagePath, adds an optional
 * bundle, flags or request code, and navigates from the given context. Every method catches and
 * discards any Exception, so a failed navigation is silent and the caller gets no signal.
 */
package com.obdario.common.router

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.alibaba.android.arouter.launcher.ARouter

object RouterHelper {
    fun navigate(activity: Context, pagePath: String) {
        try {
            ARouter.getInstance().build(pagePath).navigation(activity)
        } catch (ignored: Exception) {
        }
    }

    fun navigateWithBundle(activity: Context, pagePath: String, bundle: Bundle) {
        try {
            ARouter.getInstance().build(pagePath).with(bundle).navigation(activity)
        } catch (ignored: Exception) {
        }
    }

    fun navigateWithBundleFlags(activity: Context, pagePath: String, bundle: Bundle?, flags: Int) {
        try {
            ARouter.getInstance().build(pagePath).with(bundle).addFlags(flags).navigation(activity)
        } catch (ignored: Exception) {
        }
    }

    fun navigateWithFlags(activity: Context, pagePath: String, flags: Int) {
        try {
            ARouter.getInstance().build(pagePath).withFlags(flags).navigation(activity)
        } catch (ignored: Exception) {
        }
    }

    fun navigateForResult(activity: Activity, pagePath: String, requestCode: Int) {
        try {
            // ARouter starts the page for a result here, so the result comes back to this
            // activity's onActivityResult under requestCode.
            ARouter.getInstance().build(pagePath).navigation(activity, requestCode)
        } catch (ignored: Exception) {
        }
    }
}
