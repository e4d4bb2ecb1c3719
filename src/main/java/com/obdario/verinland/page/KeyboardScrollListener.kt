package com.obdario.verinland.page

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView

/**
 * On every layout pass it takes the keyboard height as the root view height minus the bottom of
 * the visible frame. A gap over 200 counts as an open keyboard, so it scrolls the target's bottom
 * clear of the keyboard; otherwise it scrolls back to the top. Example: root 1920 and visible
 * bottom 1200 give a gap of 720, and a scroll view 1000 tall holding a target 600 tall gives 400,
 * so it scrolls to 320.
 */
internal class KeyboardScrollListener(private val scrollView: ScrollView, private val targetView: View?) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val rect = Rect()
        scrollView.getWindowVisibleDisplayFrame(rect)
        val rootHeight = scrollView.rootView.height
        val diff = rootHeight - rect.bottom
        if (diff > 200) { // keyboard is opened
            val viewStart = scrollView.height - targetView!!.height
            val scrollTo = diff - viewStart
            if (scrollTo > 0) {
                scrollView.smoothScrollTo(0, scrollTo)
            }
        } else {
            scrollView.smoothScrollTo(0, 0)
        }
    }
}
