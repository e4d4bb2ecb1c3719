package com.obdario.common.mvp;

import android.support.v7.widget.RecyclerView;

/**
 * Adds nothing to RecyclerView.Adapter. Subclasses fix the holder type.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
}
