/*
 * Shows a row of ImageView dots, one per page of the pager's adapter. The current page's dot uses
 * the selected drawable and the rest use the normal one. The view registers itself as the pager's
 * page change listener and forwards every page event to an optional second listener. setViewPager,
 * both drawable setters and each page selection rebuild the dots through refresh, so the setters
 * may be called in any order.
 */
package com.obdario.common.weiget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * One dot per page of a ViewPager, the current page's drawn with the selected drawable; page
 * changes are passed on to the listener.
 */
class DrawablePageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), ViewPager.OnPageChangeListener {

    private var viewPager: ViewPager? = null
    private var listener: ViewPager.OnPageChangeListener? = null
    private var normalDrawable = 0
    private var selectedDrawable = 0
    private var current = 0

    fun setViewPager(pager: ViewPager) {
        viewPager = pager
        pager.addOnPageChangeListener(this)
        // current starts from the pager's page, so the right dot is lit before any page change.
        current = pager.currentItem
        refresh()
    }

    fun setNormalDrawable(resId: Int) {
        normalDrawable = resId
        refresh()
    }

    fun setSelectedDrawable(resId: Int) {
        selectedDrawable = resId
        refresh()
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        this.listener = listener
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        listener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        current = position
        refresh()
        listener?.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        listener?.onPageScrollStateChanged(state)
    }

    private fun refresh() {
        // There are zero dots while no pager or adapter is set. The count is read only here, so a
        // changed adapter count shows at the next refresh.
        val count = viewPager?.adapter?.count ?: 0
        while (childCount < count) {
            val dot = ImageView(context)
            // This is 4 dp in pixels; at density 2.0 it gives 8 px on each side of a dot.
            val margin = (4 * resources.displayMetrics.density).toInt()
            addView(dot, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(margin, 0, margin, 0)
            })
        }
        while (childCount > count) {
            removeViewAt(childCount - 1)
        }
        for (i in 0 until childCount) {
            val resId = if (i == current) selectedDrawable else normalDrawable
            // A drawable id of 0 means none has been set, and the dot's image is left as it was.
            if (resId != 0) {
                (getChildAt(i) as ImageView).setImageResource(resId)
            }
        }
    }
}
