package com.zenralix.sticker.ui.sticker.recycleEx;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Asks for the next page once the user scrolls the last row into view. After asking it stays
 * quiet until setNoMore(false) re-enables it, so one page is requested at a time.
 */
public abstract class PagingScrollListener<T> extends RecyclerView.OnScrollListener {
    private boolean noMore = false;

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
    }

    /**
     * Brings the footer row into view while the next page loads.
     */
    public abstract void scrollToEnd();

    public abstract void onLoadMore();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0) {
            loadMoreAtEnd(recyclerView);
        }
    }

    /**
     * A drag that cannot move the list any further (it already shows its end) also asks.
     */
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            loadMoreAtEnd(recyclerView);
        }
    }

    private void loadMoreAtEnd(RecyclerView recyclerView) {
        if (noMore) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int itemCount = layoutManager == null ? 0 : layoutManager.getItemCount();
        if (itemCount > 0 && lastVisiblePosition(layoutManager) >= itemCount - 1) {
            noMore = true;
            scrollToEnd();
            onLoadMore();
        }
    }

    private static int lastVisiblePosition(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] last = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            int max = -1;
            for (int position : last) {
                max = Math.max(max, position);
            }
            return max;
        }
        return -1;
    }
}
