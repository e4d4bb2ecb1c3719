/*
 * Checks phone numbers against a fixed pattern, and shows or hides the soft keyboard through
 * InputMethodManager.
 */
package com.obdario.common.ui

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Input checks and the soft keyboard.
 */
object InputUtils {

    /** A mainland mobile number: 11 digits starting with 13 to 19. */
    fun isValidPhone(phone: String): Boolean = Regex("1[3-9]\\d{9}").matches(phone)

    fun showKeyboard(activity: Activity, editText: EditText) {
        // Focus comes first because showSoftInput acts on the view that holds input focus.
        editText.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(activity: Activity) {
        // With no focused view the decor view's window token is used, so the keyboard can still be
        // hidden for the window.
        val view = activity.currentFocus ?: activity.window.decorView
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
