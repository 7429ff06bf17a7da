/*
 * Lists one topic's themes in a three-column grid that loads page by page. requestThemes fetches a
 * page on a worker thread from the cursor lastThemeId and posts the result to the handler. On the
 * main thread, the handler appends the themes, moves the cursor and turns the scroll listener back
 * on, or keeps it off when the end is reached. The footer row shows "loading" or "no more" from
 * reachedEnd. Tapping a cell opens ThemeDetailsActivity with the theme's extras.
 */
package com.zenralix.sticker.ui.sticker.detail.theme;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenralix.sticker.R;
import com.zenralix.sticker.data.model.ThemeInfo;
import com.zenralix.sticker.data.remote.ThemeManager;
import com.zenralix.sticker.ui.sticker.detail.emoji.ThemeDetailsActivity;
import com.zenralix.sticker.ui.sticker.recycleEx.BaseListAdapter;
import com.zenralix.sticker.ui.sticker.recycleEx.PagingScrollListener;
import com.zenralix.sticker.ui.sticker.recycleEx.SpacingDecoration;
import com.zenralix.sticker.widgets.CornersImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * All themes of one topic (extras TOPIC_ID, TOPIC_TITLE), a grid that pages on, 20 themes at a
 * time, from the server's topicThemes; a tap opens the theme.
 */
public class TopicDetailActivity extends AppCompatActivity {
    /**
     * The number of themes asked for in each request.
     */
    private static final int PAGE_SIZE = 20;

    private String topicId;
    /**
     * The paging cursor. It is 0 for the first request and is then replaced by each page's
     * lastThemeId. A failed (null) page leaves it unchanged, and the server's -1 means the end.
     */
    private int lastThemeId = 0;
    /**
     * Read by bindFooter. Once true it never turns false again.
     */
    private boolean reachedEnd = false;
    private ThemeAdapter adapter;
    private PagingScrollListener<ThemeInfo.Theme> scrollListener;

    /**
     * A Handler created without a looper uses the thread that constructs it, here the main thread,
     * so handleMessage may touch the adapter and the listener.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ThemeInfo themeInfo = (ThemeInfo) msg.obj;
            // A failed page arrives as null; the footer then says there is no more.
            if (themeInfo == null || themeInfo.getLastThemeId() == -1 || themeInfo.getThemes().size() <= 0) {
                reachedEnd = true;
                scrollListener.setNoMore(true);
            } else {
                scrollListener.setNoMore(false);
            }
            // A page that carries -1 as its cursor still has its themes appended. Example: a reply
            // of lastThemeId 57 with 20 themes re-enables paging and the next request starts from
            // 57. A later reply of -1 with 5 themes adds those 5 and stops paging.
            if (themeInfo != null) {
                lastThemeId = themeInfo.getLastThemeId();
                adapter.getData().addAll(themeInfo.getThemes());
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);
        topicId = getIntent().getStringExtra("TOPIC_ID");
        setTitle(getIntent().getStringExtra("TOPIC_TITLE"));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_topic_themes);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        adapter = new ThemeAdapter(new ArrayList<ThemeInfo.Theme>());
        adapter.setFooterLayout(R.layout.item_load_more);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position data.size() is the footer, so it spans all 3 columns. With 20 themes,
                // position 20 takes the whole row.
                return position == adapter.getData().size() ? layoutManager.getSpanCount() : 1;
            }
        });
        scrollListener = new PagingScrollListener<ThemeInfo.Theme>() {
            @Override
            public void scrollToEnd() {
            }

            @Override
            public void onLoadMore() {
                requestThemes();
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addItemDecoration(new SpacingDecoration(this));
        // Paging stays off until the first page arrives, so scrolling cannot start a second
        // request while this one is running.
        scrollListener.setNoMore(true);
        requestThemes();
    }

    private void requestThemes() {
        // The cursor is read on the main thread before the worker starts, so the worker never
        // reads the field while the handler writes it.
        final int fromId = lastThemeId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ThemeInfo themeInfo = null;
                try {
                    themeInfo = ThemeManager.getInstance().fetchThemes(TopicDetailActivity.this, topicId, fromId, PAGE_SIZE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The message is sent even after an exception, with a null object, so the footer
                // always settles on "no more" rather than staying on "loading".
                handler.sendMessage(Message.obtain(handler, 0, themeInfo));
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a page that has not yet been delivered, so handleMessage does not run after
        // destroy. The worker thread itself still finishes its fetch.
        handler.removeCallbacksAndMessages(null);
    }

    class ThemeAdapter extends BaseListAdapter<ThemeInfo.Theme> {

        ThemeAdapter(List<ThemeInfo.Theme> data) {
            super(data);
        }

        @Override
        public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new ThemeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_square_theme, parent, false));
        }

        @Override
        protected void onFooterCreated(View v) {
        }

        @Override
        protected void bindFooter(View footerView) {
            ((TextView) footerView.findViewById(R.id.tv_recycler_load_more))
                    .setText(reachedEnd ? R.string.loading_no_more : R.string.loading_text);
        }

        @Override
        protected void bindItem(RecyclerView.ViewHolder viewHolder, final ThemeInfo.Theme theme, int position) {
            ThemeHolder holder = (ThemeHolder) viewHolder;
            holder.titleView.setText(theme.getTitle());
            Glide.with(TopicDetailActivity.this).load(theme.getCover()).asBitmap().into(holder.cover);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TopicDetailActivity.this, ThemeDetailsActivity.class);
                    intent.putExtra("topicID", topicId);
                    intent.putExtra("themeUrl", theme.getCover());
                    intent.putExtra("titleID", theme.getTitle());
                    intent.putExtra("shareDesc", theme.getShareDesc());
                    intent.putExtra("shareUrl", theme.getShareUrl());
                    // The id is sent as a String because ThemeDetailsActivity reads themeID with
                    // getStringExtra.
                    intent.putExtra("themeID", String.valueOf(theme.getId()));
                    startActivity(intent);
                }
            });
        }
    }

    static class ThemeHolder extends RecyclerView.ViewHolder {
        CornersImageView cover;
        TextView titleView;

        ThemeHolder(View itemView) {
            super(itemView);
            cover = (CornersImageView) itemView.findViewById(R.id.cover);
            titleView = (TextView) itemView.findViewById(R.id.theme_name);
            // Cells here never show the "new" marker.
            itemView.findViewById(R.id.new_mark).setVisibility(View.GONE);
        }
    }
}
