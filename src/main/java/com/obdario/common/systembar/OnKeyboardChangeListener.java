/*
 * Callback taking the keyboard's shown state and its computed height in pixels.
 */
package com.obdario.common.systembar;

public interface OnKeyboardChangeListener {

        void onKeyboardChanged(boolean show, int keyboardHeight);
}
