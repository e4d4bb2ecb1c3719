/*
 * Binds a list of ItemTypeProvider items to a RecyclerView and picks each row's layout by the
 * item's type. addItemType fills a type-to-layout table that onCreateViewHolder reads.
 * getItemCount, getItemViewType and onBindViewHolder all read the one data list, which setData
 * replaces; a null list becomes an empty one. Subclasses register every type their items report
 * and fill each row in convert. An optional SpanSizeLookup is handed to a GridLayoutManager when
 * the adapter is attached.
 */
package com.obdario.common.adapter.base;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obdario.common.adapter.base.entity.ItemTypeProvider;
import com.obdario.common.mvp.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for items of several kinds: each item's type picks the layout registered for it with
 * addItemType, and convert fills the row.
 */
public abstract class CommonAdapter<T extends ItemTypeProvider, VH extends CommonViewHolder> extends BaseRecyclerAdapter<VH> {
    /**
     * Maps view type to layout resource. SparseIntArray.get answers 0 for a type never added, and
     * onCreateViewHolder would pass that 0 to inflate.
     */
    private final SparseIntArray layouts = new SparseIntArray();
    private List<T> data;
    private SpanSizeLookup spanSizeLookup;

    public CommonAdapter(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected void addItemType(int type, int layoutId) {
        layouts.put(type, layoutId);
    }

    protected abstract void convert(VH helper, T item);

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).getItemType();
    }

    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder built is always a plain CommonViewHolder, and the cast to VH is not checked
        // here.
        return (VH) new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(layouts.get(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        convert(holder, data.get(position));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The lookup is only installed if it is set before the adapter is attached. The wrapper
        // reads the field on each call, so a lookup replaced later is still used.
        if (manager instanceof GridLayoutManager && spanSizeLookup != null) {
            ((GridLayoutManager) manager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return spanSizeLookup.getSpanSize((GridLayoutManager) manager, position);
                }
            });
        }
    }
}
