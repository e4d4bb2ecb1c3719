package com.obdario.common.systembar;

/**
 * How SoftInputAdjuster reacts to the keyboard: only report it, or pad the content, and how the
 * window's bars are laid out.
 */
public class KeyboardOptions {
    public boolean callbackOnly;
    public OnKeyboardChangeListener listener;
    public boolean fullScreen;
    public boolean statusBarTranslucent;
    /**
     * The two navigation bar flags start true; every other flag starts false.
     */
    public boolean navigationBarEnabled = true;
    public boolean navigationBarAdjust;
    public boolean navigationBarVisible = true;
}
