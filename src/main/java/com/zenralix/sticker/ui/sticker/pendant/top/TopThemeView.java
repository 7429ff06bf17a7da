/*
 * Shows one theme's emoticon wall as a paged grid with indicator dots, and switches between a
 * loading animation, an empty state that retries on tap, and the loaded content. bindView stores
 * the theme and starts a background thread. That thread fetches the wall, turns each entry into an
 * EmoticonInfo and posts the result to the handler. The posted task fills TopItemPagerAdapter and
 * moves its dots into llContent. resetPager records the current page so that a later reload can
 * restore the dot selection.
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
import com.zenralix.sticker.data.model.WallInfo;
import com.zenralix.sticker.data.remote.WallManager;

import java.util.ArrayList;

public class TopThemeView extends FrameLayout {

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the view. Results
     * from the loader thread reach the views only through it.
     */
    Handler handler = new Handler();

    private FrameLayout emptyContent;
    private FrameLayout loadingContent;
    private ImageView loadingImage;
    private ArrayList<TextView> itemRadios;

    private AnimationDrawable loadingAnim;

    private ViewPager viewPager;
    private LinearLayout llContent;

    private PageIndicatorListener topPagerChangerListener;

    private TopItemPagerAdapter pagerAdapter;

    EmoticonInfo emoticonInfo;

    /**
     * Stays -1 until resetPager records a page; after that, each reload re-marks the dots for that
     * page.
     */
    private int currentItem = -1;

    public TopThemeView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.Theme_LbeSticker)).inflate(R.layout.layout_top_theme, this, true);
        emptyContent = (FrameLayout) findViewById(R.id.fl_loading_empty);
        loadingContent = (FrameLayout) findViewById(R.id.fl_loading_content);
        loadingImage = (ImageView) findViewById(R.id.iv_loading);

        viewPager = (ViewPager) findViewById(R.id.top_item_pager);
        pagerAdapter = new TopItemPagerAdapter(getContext());
        viewPager.setAdapter(pagerAdapter);
        llContent = (LinearLayout) findViewById(R.id.ll_content);
        // The listener reads the dots from the adapter on each selection, so it follows whatever
        // populate last built.
        topPagerChangerListener = new PageIndicatorListener(pagerAdapter, llContent);
        viewPager.addOnPageChangeListener(topPagerChangerListener);
    }

    private void showData() {
        loadingContent.setVisibility(View.GONE);
        loadingImage.setVisibility(View.GONE);
        emptyContent.setVisibility(View.GONE);
    }

    private void showEmpty() {
        if (loadingAnim != null && loadingAnim.isRunning()) {
            loadingAnim.stop();
        }
        loadingContent.setVisibility(View.GONE);
        loadingImage.setVisibility(View.GONE);
        emptyContent.setVisibility(View.VISIBLE);
        emptyContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startTask();
            }
        });
    }

    /**
     * Only the first call captures the AnimationDrawable; later calls return that cached instance.
     */
    private AnimationDrawable createLoadingAnim() {
        loadingImage.setBackgroundResource(R.drawable.common_load);
        if (loadingAnim == null) {
            loadingAnim = (AnimationDrawable) loadingImage.getBackground();
        }
        return loadingAnim;
    }

    private void showLoading() {
        loadingContent.setVisibility(View.VISIBLE);
        loadingImage.setVisibility(View.VISIBLE);
        emptyContent.setVisibility(View.GONE);
        createLoadingAnim().start();
    }

    public void bindView(EmoticonInfo emoticonInfo) {
        this.emoticonInfo = emoticonInfo;
        startTask();
    }

    /**
     * Each call, including a retry from the empty view, starts a new thread. The loading state is
     * shown first, on the calling thread.
     */
    private void startTask() {
        showLoading();
        WallLoadTask task = new WallLoadTask();
        new Thread(task).start();
    }

    class WallLoadTask implements Runnable {

        @Override
        public void run() {
            try {
                // Integer.valueOf throws NumberFormatException for a theme id that is not numeric,
                // and that lands in the catch below, which shows the empty state.
                WallInfo wallInfo = WallManager.getInstance().loadWall(getContext(), Integer.valueOf(emoticonInfo.getThemeId()), 0, 64);

                // At most 64 entries are shown
                int maxCount = wallInfo == null || wallInfo.getWall() == null ? 0 : wallInfo.getWall().size() > 64 ? 64 : wallInfo.getWall().size();

                if (wallInfo != null && wallInfo.getWall() != null) {
                    final ArrayList<EmoticonInfo> emoticons = new ArrayList<>();

                    // Each entry takes its url and emotion id from the wall, and its theme and
                    // topic ids from the bound theme.
                    for (int i = 0; i < maxCount; i++) {
                        EmoticonInfo info = new EmoticonInfo();
                        info.setRelUrl(wallInfo.getWall().get(i).getUrl());
                        info.setEmotionId(String.valueOf(wallInfo.getWall().get(i).getEmotionId()));
                        info.setThemeId(emoticonInfo.getThemeId());
                        info.setTopicId(emoticonInfo.getTopicId());
                        emoticons.add(info);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Old dots are removed first because populate clears and rebuilds the
                            // adapter's radios list. The new dots start with dot 0 selected, so a
                            // recorded page is re-marked afterwards.
                            llContent.removeAllViews();
                            pagerAdapter.populate(emoticons);
                            itemRadios = pagerAdapter.getRadios();
                            for (int i = 0; i < itemRadios.size(); i++) {
                                llContent.addView(itemRadios.get(i));
                            }
                            if (currentItem != -1) {
                                topPagerChangerListener.onPageSelected(currentItem);
                            }
                            showData();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showEmpty();
                        }
                    });
                }
            } catch (Exception e) {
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
     * itemRadios is the adapter's own radios list, so clearing it also empties the adapter's dots.
     * reset then empties the pages and emoticons and notifies the pager.
     */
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

    /**
     * Called when this page's tab is selected. It saves the pager's current page and repaints the
     * dots to match it.
     */
    public void resetPager() {
        currentItem = viewPager.getCurrentItem();
        topPagerChangerListener.onPageSelected(currentItem);
    }
}
