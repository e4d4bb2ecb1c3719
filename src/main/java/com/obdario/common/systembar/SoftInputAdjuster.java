/*
 * Works out the soft keyboard height on each global layout from the window's visible frame. It
 * then either only reports that height, or also pads the layout so content stays above the
 * keyboard. The constructor fixes the view to pad, its starting padding and the system bar sizes.
 * setOptions must run before the first layout after attach, because the listener reads options
 * without a null check. attach and detach set a soft input mode and add or remove the listener,
 * both only from API 19.
 */
package com.obdario.common.systembar;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

public class SoftInputAdjuster {

    private boolean isSupported;
    private int navigationBarHeight;

    private Activity activity;
    private Window window;
    private View decorView;
    private View contentView;
    private View paddingTarget;
    private KeyboardOptions options;
    private int originalPaddingBottom;
    private int originalPaddingLeft;
    private int originalPaddingRight;
    private int originalPaddingTop;
    private int topInset;
    private int bottomInset;
    /**
     * Starts at 0, so a first layout with a zero height changes no padding and sends no callback.
     */
    private int lastKeyboardHeight;
    private SoftInputAdjuster(final Activity activity, final Window window) {
        this.activity = activity;
        this.window = window;
        decorView = this.window.getDecorView();
        FrameLayout contentParent = (FrameLayout) decorView.findViewById(android.R.id.content);
        contentView = contentParent.getChildAt(0);
        // With no child yet, the content frame itself is padded, and the listener then takes its
        // second branch.
        paddingTarget = contentView != null ? contentView : contentParent;
        // Saved once, so each layout adds the keyboard padding to the starting value rather than
        // to padding added before.
        originalPaddingLeft = paddingTarget.getPaddingLeft();
        originalPaddingTop = paddingTarget.getPaddingTop();
        originalPaddingRight = paddingTarget.getPaddingRight();
        originalPaddingBottom = paddingTarget.getPaddingBottom();
        ScreenMetrics screenMetrics = new ScreenMetrics(this.activity);
        topInset = screenMetrics.getTopInset();
        navigationBarHeight = screenMetrics.getNavigationBarHeight();
        bottomInset = screenMetrics.getBottomInset();
        // The layout listener works from API 19, as attach does; without a navigation bar its
        // height is 0 and the keyboard height is taken as it is.
        isSupported = Build.VERSION.SDK_INT >= 19;
    }

    protected static SoftInputAdjuster create(Activity activity, Window window) {
        return new SoftInputAdjuster(activity, window);
    }

    protected void setOptions(KeyboardOptions options) {
        this.options = options;
    }

    public void attach(int mode) {
        if (Build.VERSION.SDK_INT >= 19) {
            window.setSoftInputMode(mode);
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public void detach(int mode) {
        if (Build.VERSION.SDK_INT >= 19) {
            window.setSoftInputMode(mode);
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * r.bottom is the bottom of the visible frame, which rises when the keyboard opens.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!isSupported) return;
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);
            // 只回调输入法高度改变且不做布局变化
            if (options.callbackOnly) {
                // 输入法高度 = 填充根布局高度 - 底部位置 - 底部导航栏高度(判断是否显示了软键盘)
                int keyboardHeight = paddingTarget.getHeight() - r.bottom - navigationBarHeight;
                // E.g. a 1920 px target, r.bottom 1080 and a 126 px bar give 714, shown; r.bottom
                // 1794 gives 0, hidden. This mode calls back on every layout, even when the height
                // is unchanged.
                if (options.listener != null) {
                    options.listener.onKeyboardChanged(keyboardHeight > navigationBarHeight, keyboardHeight);
                }
            } else {
                // For a root layout, the original left, top and right padding are kept, and the
                // bottom becomes the original bottom plus the computed gap.
                if (contentView != null) {
                    // 布局高度 = 填充根布局高度 - 底部位置 (+ 底部导航栏高度)
                    int paddingBottom;
                    // fullScreen adds both insets to the target height, statusBarTranslucent only
                    // the top one; e.g. a 1794 px target, no translucency and r.bottom 1080 give a
                    // gap of 714.
                    if (options.fullScreen){
                        paddingBottom = paddingTarget.getHeight() + topInset + bottomInset - r.bottom;
                    }else if (options.statusBarTranslucent) {
                        paddingBottom = paddingTarget.getHeight() + topInset - r.bottom;
                    } else {
                        paddingBottom = paddingTarget.getHeight() - r.bottom;
                    }
                    // 去除系统导航栏高度
                    int keyboardHeight;
                    // With a 126 px bar and a gap of 840, the keyboard height is 714.
                    if (options.navigationBarEnabled) {
                        keyboardHeight = paddingBottom - navigationBarHeight;
                    } else {
                        keyboardHeight = paddingBottom;
                    }
                    // 如果这个值等于导航栏的高度,说明键盘没有打开,要减去导航栏的高度
                    if (options.navigationBarEnabled && paddingBottom == navigationBarHeight) {
                        // E.g. a gap of exactly 126 with a 126 px bar gives a height of 0 and
                        // drops the padding back to the original bottom.
                        paddingBottom -= navigationBarHeight;
                    }
                    // Padding and callback run only on a change, since setPadding causes another
                    // layout that calls back here.
                    if (keyboardHeight != lastKeyboardHeight) {
                        paddingTarget.setPadding(originalPaddingLeft, originalPaddingTop, originalPaddingRight, originalPaddingBottom + paddingBottom);
                        // 防止多次布局
                        lastKeyboardHeight = keyboardHeight;
                        // 键盘状态监听
                        boolean isShow = keyboardHeight > navigationBarHeight;
                        // Shown means taller than the bar, so any height up to the bar's height
                        // counts as hidden.
                        if (options.listener != null) {
                            options.listener.onKeyboardChanged(isShow, keyboardHeight);
                        }
                    }
                } else {
                    // 布局高度 = 填充根布局高度 - 底部位置 (+ 底部导航栏高度)
                    int paddingBottom = paddingTarget.getHeight() - r.bottom;
                    // Here padding is set outright: left and right become 0, the top becomes the
                    // inset sum for the mode, and the saved padding is not used.
                    int keyboardHeight;
                    // 去除系统导航栏高度
                    if (options.navigationBarAdjust && options.navigationBarVisible){
                        // On API 19, or where OsUtils.needsNavigationBarOffset() is true, the bar
                        // is always taken off; elsewhere only when navigationBarEnabled.
                        if (Build.VERSION.SDK_INT == 19 || OsUtils.needsNavigationBarOffset()){
                            keyboardHeight = paddingBottom - navigationBarHeight;
                        } else {
                            if (!options.navigationBarEnabled) {
                                keyboardHeight = paddingBottom;
                            } else {
                                keyboardHeight = paddingBottom - navigationBarHeight;
                            }
                        }
                        // 如果这个值等于导航栏的高度,说明键盘没有打开,要减去导航栏的高度
                        if (options.navigationBarEnabled && paddingBottom == navigationBarHeight) {
                            paddingBottom -= navigationBarHeight;
                        }
                    } else {
                        // Without bar adjustment, or with the bar hidden, the whole gap counts as
                        // keyboard.
                        keyboardHeight = paddingBottom;
                    }
                    if (keyboardHeight != lastKeyboardHeight) {
                        if (options.fullScreen){
                            paddingTarget.setPadding(0, topInset + bottomInset, 0, paddingBottom);
                        }else if (options.statusBarTranslucent) {
                            paddingTarget.setPadding(0, topInset, 0, paddingBottom);
                        } else {
                            paddingTarget.setPadding(0, 0, 0, paddingBottom);
                        }
                        // 防止多次布局
                        lastKeyboardHeight = keyboardHeight;
                        // 键盘状态监听
                        boolean isShow = keyboardHeight > navigationBarHeight;
                        if (options.listener != null) {
                            options.listener.onKeyboardChanged(isShow, keyboardHeight);
                        }
                    }
                }
            }
        }
    };
}
