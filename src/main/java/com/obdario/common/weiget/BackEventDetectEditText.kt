/*
 * Text field that notices the Back key while the soft keyboard is open and tells a listener.
 */
package com.obdario.common.weiget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

class BackEventDetectEditText : EditText {

    private var listener: OnImeBackListener? = null

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    /**
     * onKeyPreIme sees keys before the input method consumes them, so Back can be caught while the
     * keyboard is up.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Acting only on ACTION_UP handles each press once. Focus is cleared first, then the
        // listener, if set, gets the current text.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            this.clearFocus()
            if (listener != null) {
                listener!!.onImeBack(this, this.text.toString())
            }
        }
        return super.dispatchKeyEvent(event)
    }

    fun setOnEditTextImeBackListener(listener: OnImeBackListener) {
        this.listener = listener
    }

    interface OnImeBackListener {
        fun onImeBack(view: BackEventDetectEditText, text: String)
    }
}
