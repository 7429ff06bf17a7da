/*
 * A FrameLayout that loads one theme's wall of emoticons through WallManager and shows it in a
 * ViewPager with an indicator row, with loading or empty overlays on top while no data is shown.
 * bindView stores the theme and topic id, raises the loading overlay and starts a WallLoadTask
 * thread. The task converts at most 64 wall entries into EmoticonInfo and posts them to the
 * handler, which fills TopItemPagerAdapter and the indicators and then hides the overlays. A null
 * wall or any exception posts the empty overlay, and tapping it starts the load again. resetPager
 * saves the current page so that a later successful load reselects it.
 */
package com.zenralix.sticker.ui.sticker.pendant.top;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenralix.sticker.R;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.data.model.ThemeInfo;
import com.zenralix.sticker.data.model.WallInfo;
import com.zenralix.sticker.data.remote.WallManager;

import java.util.ArrayList;

public class TopHotView extends FrameLayout {
    /**
     * Created with no looper argument, so posted runnables run on the thread that constructed this
     * view.
     */
    Handler handler = new Handler();
    private ViewPager viewPager;
    private TopItemPagerAdapter pagerAdapter;
    private LinearLayout llContent;
    private ArrayList<TextView> itemRadios;
    private PageIndicatorListener topPagerChangerListener;

    /**
     * Page saved by resetPager; -1 means none, so a finished load skips re-selecting.
     */
    private int currentItem = -1;
    private FrameLayout emptyContent;
    private FrameLayout loadingContent;

    /**
     * Written in bindView before the worker thread starts, which makes the values visible to
     * WallLoadTask.
     */
    ThemeInfo.Theme theme;
    String topicId;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnim;

    public TopHotView(Context context) {
        super(context);
        init();
    }

    private void init() {
        Context contextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.TranslucentActivityTheme);
        LayoutInflater.from(contextThemeWrapper).inflate(R.layout.item_top_emoticon, this, true);

        emptyContent = (FrameLayout) findViewById(R.id.top_empty_layout);
        loadingContent = (FrameLayout) findViewById(R.id.top_loading_layout);
        loadingImage = (ImageView) findViewById(R.id.item_top_emoticon_loading_image);

        viewPager = (ViewPager) findViewById(R.id.item_top_emoticon_viewpager);
        pagerAdapter = new TopItemPagerAdapter(getContext());
        viewPager.setAdapter(pagerAdapter);

        llContent = (LinearLayout) findViewById(R.id.item_top_emoticon_dots);
        topPagerChangerListener = new PageIndicatorListener(pagerAdapter, llContent);

        viewPager.addOnPageChangeListener(topPagerChangerListener);
    }


    private void showData() {
        loadingContent.setVisibility(GONE);
        emptyContent.setVisibility(GONE);
        loadingImage.setVisibility(GONE);
    }

    private void showEmpty() {
        // Stops the loading animation only if it has been created and is running.
        if (loadingAnim != null && loadingAnim.isRunning()) {
            loadingAnim.stop();
        }
        loadingContent.setVisibility(GONE);
        loadingImage.setVisibility(GONE);

        emptyContent.setVisibility(VISIBLE);
        // Each showEmpty installs a new listener; tapping the empty panel retries the whole load.
        emptyContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                startTask();
                showLoading();
            }
        });
    }

    private void showLoading() {
        loadingContent.setVisibility(VISIBLE);
        loadingImage.setVisibility(VISIBLE);
        emptyContent.setVisibility(GONE);
        createLoadingAnim().start();
    }

    /**
     * Sets collect_loading as the background and caches the first background drawable; the cast
     * requires that resource to be an AnimationDrawable.
     */
    private AnimationDrawable createLoadingAnim() {
        loadingImage.setBackgroundResource(R.drawable.collect_loading);
        if (loadingAnim == null) {
            loadingAnim = (AnimationDrawable) loadingImage.getBackground();
        }
        return loadingAnim;
    }

    /**
     * A null theme makes theme.getId() throw inside the task's try block, which ends in the empty
     * state rather than a crash.
     */
    public void bindView(ThemeInfo.Theme theme, String topicId) {
        this.theme = theme;
        this.topicId = topicId;
        startTask();
    }

    /**
     * Each call starts a fresh thread with no cancellation; overlapping loads each post their own
     * result to the handler.
     */
    private void startTask() {
        showLoading();
        WallLoadTask task = new WallLoadTask();
        new Thread(task).start();
    }

    public void destroy() {
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
            viewPager.removeAllViews();
            viewPager.removeAllViewsInLayout();
        }
        if (llContent != null) {
            llContent.removeAllViews();
            llContent.removeAllViewsInLayout();
        }
        if (itemRadios != null) {
            itemRadios.clear();
        }
        if (pagerAdapter != null) {
            pagerAdapter.reset();
        }
    }

    class WallLoadTask implements Runnable {

        @Override
        public void run() {
            try {
                // Runs on the worker thread; the result is capped at 64 again below, however many
                // entries come back.
                WallInfo wall = WallManager.getInstance().loadWall(getContext(), theme.getId(), 0, 64);
                if (wall == null || wall.getWall() == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showEmpty();
                        }
                    });
                } else {
                    // For 80 entries size is 64; for 10 it is 10.
                    final int size = wall.getWall().size() > 64 ? 64 : wall.getWall().size();
                    final ArrayList<EmoticonInfo> emoticons = new ArrayList<EmoticonInfo>();
                    for (int i = 0; i < size; i++) {
                        EmoticonInfo bean = new EmoticonInfo();
                        bean.setRelUrl(wall.getWall().get(i).getUrl());
                        bean.setEmotionId(String.valueOf(wall.getWall().get(i).getEmotionId()));
                        // Each emoticon is tagged with the theme id as a string and with the
                        // topicId given to bindView.
                        bean.setThemeId(String.valueOf(theme.getId()));
                        bean.setTopicId(topicId);
                        emoticons.add(bean);
                    }
                    // The adapter and indicator views are touched only in this posted runnable, on
                    // the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pagerAdapter.populate(emoticons);
                            // Clears indicators from a previous load so the row matches the pages
                            // just populated.
                            llContent.removeAllViews();
                            itemRadios = pagerAdapter.getRadios();
                            for (int idx = 0; idx < itemRadios.size(); idx++) {
                                llContent.addView(itemRadios.get(idx));
                            }

                            if (currentItem != -1) {
                                // 如果有滑动，则选中刚才滑动的item
                                topPagerChangerListener.onPageSelected(currentItem);
                            }

                            // Overlays are hidden only after the pager and indicators are filled.
                            showData();
                        }
                    });
                }

            } catch (Exception e) {
                // Any exception in loading or conversion, including one from a null theme, posts
                // the empty state with its retry tap.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showEmpty();
                    }
                });
                e.printStackTrace();
            }

        }
    }

    /**
     * Saves the pager's current page and reapplies it, so the next successful load can select it
     * again.
     */
    public void resetPager() {
        currentItem = viewPager.getCurrentItem();
        topPagerChangerListener.onPageSelected(currentItem);
    }
}
