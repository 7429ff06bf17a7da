/*
 * A banner that pages through the cover images of one topic's themes, each page filling the whole
 * view. bindView stores the topic id, replaces the adapter's list and restarts the timer loop, and
 * the turnPage runnable moves to the next page and posts itself again. The owner must call destroy
 * to end that loop. Tapping a page opens ThemeDetailsActivity with the same extras that the topic
 * grid sends.
 */
package com.zenralix.sticker.ui.sticker.square;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenralix.sticker.data.model.ThemeInfo;
import com.zenralix.sticker.data.model.TopicInfo;
import com.zenralix.sticker.ui.sticker.detail.emoji.ThemeDetailsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner row of the square: the covers of the banner topic's themes, one page each, turning
 * on by themselves every few seconds. A tap opens that theme's detail screen.
 */
public class SquareBannerView extends FrameLayout {
    /**
     * A page turns every 4 seconds.
     */
    private static final long TURN_DELAY = 4000L;

    private ViewPager pager;
    private BannerAdapter adapter;
    private String topicId;
    /**
     * It runs on the looper of the thread that builds the view, so turnPage runs on that same
     * thread.
     */
    private Handler handler = new Handler();
    private Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            if (adapter.getCount() > 1) {
                // The page index wraps around. With 3 themes, page 2 moves to (2 + 1) % 3 = 0.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount(), true);
            }
            // The runnable reposts itself even when there are 0 or 1 pages, so the loop keeps
            // running, and keeps this view reachable, until destroy removes it.
            handler.postDelayed(this, TURN_DELAY);
        }
    };

    public SquareBannerView(Context context) {
        super(context);
        pager = new ViewPager(context);
        adapter = new BannerAdapter();
        pager.setAdapter(adapter);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void bindView(TopicInfo.Topic topic) {
        if (topic == null) {
            return;
        }
        topicId = topic.getTopicId();
        adapter.setThemes(topic.getThemes());
        // Removing the pending run first keeps repeated bindView calls from stacking several loops
        // that would turn pages faster.
        handler.removeCallbacks(turnPage);
        handler.postDelayed(turnPage, TURN_DELAY);
    }

    public void destroy() {
        handler.removeCallbacks(turnPage);
    }

    private void openTheme(ThemeInfo.Theme theme) {
        Intent intent = new Intent(getContext(), ThemeDetailsActivity.class);
        intent.putExtra("topicID", topicId);
        intent.putExtra("themeUrl", theme.getCover());
        intent.putExtra("titleID", theme.getTitle());
        intent.putExtra("shareDesc", theme.getShareDesc());
        intent.putExtra("shareUrl", theme.getShareUrl());
        intent.putExtra("themeID", String.valueOf(theme.getId()));
        getContext().startActivity(intent);
    }

    class BannerAdapter extends PagerAdapter {
        private List<ThemeInfo.Theme> themes = new ArrayList<>();

        void setThemes(List<ThemeInfo.Theme> themes) {
            // A null list becomes an empty one, so getCount returns 0 and the timer skips turning.
            this.themes = themes == null ? new ArrayList<ThemeInfo.Theme>() : themes;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return themes.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // On every notifyDataSetChanged the pager drops and rebuilds all pages, so a new theme
            // list never shows stale covers.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ThemeInfo.Theme theme = themes.get(position);
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(getContext()).load(theme.getCover()).asBitmap().into(imageView);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTheme(theme);
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added and returned as its key.
            container.removeView((View) object);
        }
    }
}
