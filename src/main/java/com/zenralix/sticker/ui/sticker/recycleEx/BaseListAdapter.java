/*
 * A RecyclerView adapter that adds an optional footer row after a list of items. The footer sits
 * at position data size and has its own view type. onCreateViewHolder and onBindViewHolder send it
 * to the footer hooks and every other row to createItemHolder and bindItem. The list is the
 * caller's own object, so callers change it through getData and then notify.
 */
package com.zenralix.sticker.ui.sticker.recycleEx;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A list adapter over a data list with an optional footer row after the last item. The footer is
 * inflated from the layout given to setFooterLayout; 0 removes it.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Negative, so it cannot clash with the 0 that getItemViewType returns for every item row,
     * which is also the only type createItemHolder receives.
     */
    private static final int TYPE_FOOTER = -1;

    private List<T> data;
    private int footerLayout;

    public BaseListAdapter(List<T> data) {
        this.data = data;
    }

    public List<T> getData() {
        return data;
    }

    /**
     * Example: with 5 items, a footer layout makes the count 6 and puts the footer at position 5.
     * Setting 0 brings the count back to 5.
     */
    public void setFooterLayout(int layoutRes) {
        footerLayout = layoutRes;
        notifyDataSetChanged();
    }

    public boolean hasFooter() {
        return footerLayout != 0;
    }

    public abstract RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType);

    protected abstract void onFooterCreated(View v);

    protected abstract void bindFooter(View footerView);

    protected abstract void bindItem(RecyclerView.ViewHolder viewHolder, T item, int position);

    @Override
    public int getItemViewType(int position) {
        return hasFooter() && position == getDataCount() ? TYPE_FOOTER : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View footer = LayoutInflater.from(parent.getContext()).inflate(footerLayout, parent, false);
            // The footer spans every column of a staggered grid.
            ViewGroup.LayoutParams params = footer.getLayoutParams();
            if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
            }
            onFooterCreated(footer);
            return new FooterHolder(footer);
        }
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterHolder) {
            bindFooter(holder.itemView);
        } else {
            // Only positions below the data size reach here, so get(position) is in range.
            bindItem(holder, data.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        return getDataCount() + (hasFooter() ? 1 : 0);
    }

    private int getDataCount() {
        // A null list counts as empty, so the adapter then shows the footer alone, or nothing at
        // all.
        return data == null ? 0 : data.size();
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(View itemView) {
            super(itemView);
        }
    }
}
