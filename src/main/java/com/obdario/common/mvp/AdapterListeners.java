/*
 * A RecyclerView adapter over a list of items bound by BaseItemHolder subclasses. Both
 * onBindViewHolder overloads cast the holder and end in holder.bind with the item at that
 * position; a full bind hands the holder this adapter first. Methods that change the list edit it
 * in place and send the matching RecyclerView notice.
 */
package com.obdario.common.mvp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class AdapterListeners<T> extends BaseRecyclerAdapter {

    private List<T> items = new ArrayList<>();
    public LayoutInflater inflater;
    public Context context;
    public ItemClickListener itemClickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseItemHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindWithPayloads((BaseItemHolder) holder, position, payloads);
    }

    public AdapterListeners(Context context, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Keeps the caller's list, not a copy, so addItems and removeItem change it too.
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * A null argument is ignored. The list is cleared in place, which also empties the list passed
     * to the constructor; the items given are copied first, so that same list may be passed.
     */
    public void setItems(List<T> items) {
        if (items != null) {
            items = new ArrayList<>(items);
            if (this.items != null) {
                this.items.clear();
            }
            addItems(items);
            notifyDataSetChanged();
        }
    }

    public T getItem(int location) {
        return items.get(location);
    }

    public void addItems(List<T> items) {
        if (items != null && this.items != null) {
            // The insert notice starts at the old size: with 3 items and 2 added, positions 3 and
            // 4 are reported.
            int oldSize = this.items.size();
            this.items.addAll(items);
            notifyItemRangeInserted(oldSize, items.size());
        }
    }

    public void removeItem(int location) {
        // An out-of-range location throws before any notification is sent.
        items.remove(location);
        notifyItemRemoved(location);
    }

    public void bindWithPayloads(final BaseItemHolder holder, final int position, final List<Object> payloads) {
        // Empty payloads mean a full bind; otherwise the holder is bound again without setting its
        // adapter, and the payload contents are not read.
        if (payloads.isEmpty()) {
            bindViewHolder(holder, position);
        } else {
            holder.bind(this.getItem(position), position);
        }
    }

    public void bindViewHolder(final BaseItemHolder holder, final int position) {
        holder.setAdapter(this);
        holder.bind(getItem(position), position);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(View item, int position);
    }

    public abstract static class BaseItemHolder<M> extends RecyclerView.ViewHolder {

        /**
         * Set on each full bind, so a holder reused later gets the adapter that bound it last.
         */
        AdapterListeners adapter;

        public void setAdapter(AdapterListeners adapter) {
            this.adapter = adapter;
        }

        public BaseItemHolder(ViewGroup parent, int itemLayoutId) {
            // attachToRoot is false because RecyclerView attaches item views itself; the parent
            // only supplies layout params.
            super(LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false));
        }

        public Context getContext() {
            return itemView.getContext();
        }

        public abstract void bind(M item, int position);
    }
}
