package com.obdario.common.recycler

import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Even gaps between the cells of a grid: half the spacing on each side of a cell, and on the
 * outer edges.
 */
class SpaceItemDecoration(private val spacing: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val params = view.layoutParams as? GridLayoutManager.LayoutParams
        // An item not in a grid, or spanning every column, gets no side gaps.
        val fullRow = params == null || params.spanSize == spanCount
        // Integer division: spacing 9 gives 4 per side, so neighbours are 8 apart.
        val half = spacing / 2
        outRect.set(if (fullRow) 0 else half, half, if (fullRow) 0 else half, half)
    }
}
