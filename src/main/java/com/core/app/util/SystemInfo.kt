/*
 * Reads platform facts: the name of a running process found by its pid, and the language and
 * country codes of the default locale, which fall back to empty strings.
 */
package com.core.app.util

import android.app.ActivityManager
import android.content.Context
import java.util.Locale

object SystemInfo {
    fun getProcessName(cxt: Context, pid: Int): String? {
        val am = cxt.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The list can be null. In that case, and when no entry has this pid, the result is null.
        val runningProcesses = am.runningAppProcesses ?: return null
        for (processInfo in runningProcesses) {
            if (processInfo.pid == pid) {
                return processInfo.processName
            }
        }
        return null
    }

    val language: String
        get() = Locale.getDefault().language ?: ""

    val country: String
        get() = Locale.getDefault().country ?: ""
}
