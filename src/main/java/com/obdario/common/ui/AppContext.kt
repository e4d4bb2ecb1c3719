/*
 * Holds app-wide build values and the Application, set by one init call. Until then the defaults
 * apply, and reading application throws UninitializedPropertyAccessException.
 */
package com.obdario.common.ui

import android.app.Application

object AppContext {
    var flavor = ""
        private set
    var versionCode = 1
        private set
    var versionName = "1.0"
        private set

    var debug = false
        private set

    lateinit var application: Application
    fun init(app: Application, code: Int, name: String, flavor: String, debug: Boolean) {
        this.application = app
        this.versionCode = code
        this.versionName = name
        this.flavor = flavor
        this.debug = debug
    }

}
