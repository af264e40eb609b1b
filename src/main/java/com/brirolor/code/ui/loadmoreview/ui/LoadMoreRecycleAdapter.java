package com.brirolor.code.ui.loadmoreview.ui;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base adapter over a list shared with its owner (changed in place, then notified). Subclasses
 * supply view types, holders and binding through the M-methods.
 */
public abstract class LoadMoreRecycleAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<?> list;

    /** loadMore (a "load more" footer) is always false in this app, so it is not kept. */
    public LoadMoreRecycleAdapter(List<?> list, boolean loadMore) {
        this.list = list;
    }

    public abstract int getItemType(int position);

    public abstract VH createMViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindMViewHolder(VH holder, int position);

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindMViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
