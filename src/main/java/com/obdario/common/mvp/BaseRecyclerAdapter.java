package com.obdario.common.mvp;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView.Adapter with a way to give grid items their own span. Subclasses fix the holder
 * type.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * How many of a grid's columns the item at a position takes.
     */
    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(GridLayoutManager gridLayoutManager, int position);
    }
}
