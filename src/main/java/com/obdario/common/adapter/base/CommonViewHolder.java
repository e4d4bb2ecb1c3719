package com.obdario.common.adapter.base;

import android.view.View;

import language.chat.meet.talk.widget.holder.ItemHolder;

/**
 * A row holder that finds its views by id once and keeps them (ItemHolder's cache, under the
 * name CommonAdapter's rows call).
 */
public class CommonViewHolder extends ItemHolder {

    public CommonViewHolder(View itemView) {
        super(itemView.getContext(), itemView);
    }

    /**
     * Passes to ItemHolder.findView; T is whatever the caller's assignment expects.
     */
    public <T extends View> T getView(int id) {
        return findView(id);
    }
}
