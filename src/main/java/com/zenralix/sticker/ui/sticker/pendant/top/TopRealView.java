/*
 * Hosts a tab strip and a ViewPager that page through one emoticon page, then one page per hot
 * theme, then one page per theme, in that order. bindData rebuilds tabs and page views together,
 * so a tab index and a page index name the same page. The pager adapter binds each page to its
 * data only when the pager instantiates it. Swiping moves the tab selection, and clicking a tab
 * moves the pager and tells the chosen page to re-mark its dots. destroy tears everything down and
 * empties the lists given to bindData.
 */
package com.zenralix.sticker.ui.sticker.pendant.top;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.zenralix.sticker.R;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.data.model.ThemeInfo;
import com.zenralix.sticker.ui.home.HomeActivity;
import com.zenralix.sticker.widgets.RoundImageViewNoBorder;

import java.util.ArrayList;
import java.util.List;

public class TopRealView extends FrameLayout {
    private TabLayout topLayout;
    private ViewPager topViewpager;

    ArrayList<EmoticonInfo> emoticonInfo;
    List<ThemeInfo.Theme> themeList;
    ArrayList<EmoticonInfo> themes;
    private String topicId;

    private ArrayList<View> tabManager = new ArrayList<>();
    private ArrayList<View> viewManager = new ArrayList<>();

    private TopPagerAdapter topPagerAdapter;

    public TopRealView(Context context) {
        super(context);
        init();
    }

    public TopRealView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopRealView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Must run before bindData, because it finds the pager and tab views and creates the adapter
     * that bindData fills.
     */
    private void init() {
        LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.Theme_LbeSticker)).inflate(R.layout.layout_top_real, this, true);
        topViewpager = (ViewPager) findViewById(R.id.real_top_viewpager);
        ImageView top_bg = (ImageView) findViewById(R.id.iv_top_bg);
        top_bg.setAlpha(60);
        topLayout = (TabLayout) findViewById(R.id.top_layout);
        FrameLayout show_all = (FrameLayout) findViewById(R.id.fl_real_show_all);

        topPagerAdapter = new TopPagerAdapter();
        topViewpager.setAdapter(topPagerAdapter);
        topViewpager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(topLayout));
        topLayout.setOnTabSelectedListener(new PagerTabSelectedListener(topViewpager));
        show_all.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent displayIntent = new Intent(getContext(), HomeActivity.class);
                    displayIntent.putExtra(HomeActivity.EXTRA_TAB_INDEX, 1);
                    displayIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Opens HomeActivity on tab index 1 through a PendingIntent started as an
                    // intent sender. FLAG_ACTIVITY_SINGLE_TOP lets an instance already on top
                    // receive the intent instead of a new one being created.
                    final PendingIntent onClickPendingIntent = PendingIntent.getActivity(getContext(),
                            0/* no requestCode */, displayIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    getContext().startIntentSender(onClickPendingIntent.getIntentSender(), null, 0, 0, 0);
                    // The broadcast goes out only if starting the activity did not throw. Any
                    // exception in this block is caught and dropped, so the click then has no
                    // further effect.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.zenralix.sticker.action.suspended"));
                } catch (final Exception e) {
                }
            }
        });
    }

    /**
     * Keeps references to the caller's lists rather than copies; instantiateItem reads them later
     * and destroy clears them. The null check turns the rebuild into a no-op after destroy, which
     * sets both managers to null.
     */
    public void bindData(ArrayList<EmoticonInfo> emoticonInfo, List<ThemeInfo.Theme> themeList, ArrayList<EmoticonInfo> themes, String topicId) {
        this.emoticonInfo = emoticonInfo;
        this.themeList = themeList;
        this.themes = themes;
        this.topicId = topicId;

        if (tabManager != null && viewManager != null) {
            tabManager.clear();
            viewManager.clear();
            topLayout.removeAllTabs();
            createView(themeList, themes);
            topPagerAdapter.updateViews(viewManager);
            // With two or more pages, the pager opens on page 1, the first hot or theme page,
            // instead of the emoticon page at 0.
            if (viewManager.size() >= 2) {
                topViewpager.setCurrentItem(1);
            }
        }
    }

    /**
     * Adds tabs and pages in lockstep in the order the pager adapter expects: index 0 for
     * emoticons, then hots, then themes. hots must be the same list as the themeList field,
     * because instantiateItem offsets theme indexes by themeList.size(). The pages are created
     * empty and get their data later, in instantiateItem.
     */
    private void createView(List<ThemeInfo.Theme> hots, ArrayList<EmoticonInfo> themes) {
        tabManager.add(customEmoticonView());
        // The tab strip gets its own icon view, separate from the one stored in tabManager,
        // because each call inflates a fresh view.
        topLayout.addTab(topLayout.newTab().setCustomView(customEmoticonView()));
        TopEmoticonView emoticonView = new TopEmoticonView(getContext());
        emoticonView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewManager.add(emoticonView);

        for (int i = 0; i < hots.size(); i++) {
            tabManager.add(customEmoticonView());
            topLayout.addTab(topLayout.newTab().setCustomView(customThemeView(hots.get(i).getCover())));
            TopHotView hotView = new TopHotView(getContext());
            hotView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            viewManager.add(hotView);
        }

        for (int i = 0; i < themes.size(); i++) {
            tabManager.add(customEmoticonView());
            topLayout.addTab(topLayout.newTab().setCustomView(customThemeView(themes.get(i).getThemeIcon())));
            TopThemeView themeView = new TopThemeView(getContext());
            themeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            viewManager.add(themeView);
        }
    }

    private View customEmoticonView() {
        View view = View.inflate(getContext(), R.layout.item_layout_top_tab_content, null);
        RoundImageViewNoBorder imageView = (RoundImageViewNoBorder) view.findViewById(R.id.iv_item_tab);
        imageView.setImageResource(R.drawable.common_icon_top_tab_emoji);
        return view;
    }

    /**
     * Returns the tab view at once. Glide loads the cover bitmap asynchronously and sets it on the
     * round image only once it has loaded.
     */
    private View customThemeView(String coverUrl) {
        View view = View.inflate(getContext(), R.layout.item_layout_top_tab_content, null);
        final RoundImageViewNoBorder imageView = (RoundImageViewNoBorder) view.findViewById(R.id.iv_item_tab);
        Glide.with(getContext()).load(coverUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                imageView.setBitmap(resource);
            }
        });
        return view;
    }

    class PagerTabSelectedListener extends TabLayout.ViewPagerOnTabSelectedListener {
        public PagerTabSelectedListener(ViewPager viewPager) {
            super(viewPager);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            super.onTabSelected(tab);
            // The base class has already moved the pager by this point. The tab position indexes
            // viewManager directly, because createView built both in the same order. The checks
            // cover a selection that fires before bindData, or after destroy has set viewManager
            // to null.
            int position = tab.getPosition();
            if (viewManager != null && viewManager.size() > 0) {
                View view = viewManager.get(position);
                if (view instanceof TopEmoticonView) {
                    ((TopEmoticonView) view).resetPager();
                } else if (view instanceof TopHotView) {
                    ((TopHotView) view).resetPager();
                } else if (view instanceof TopThemeView) {
                    ((TopThemeView) view).resetPager();
                }
            }
        }
    }

    /**
     * Serves pages from a copy of viewManager that updateViews sets. POSITION_NONE makes each
     * update drop and re-create every page, so each page is bound again.
     */
    class TopPagerAdapter extends PagerAdapter {
        ArrayList<View> views = new ArrayList<>();

        public void updateViews(ArrayList<View> newViews) {
            views.clear();
            views.addAll(newViews);
            notifyDataSetChanged();
        }

        public ArrayList<View> getViews() {
            return views;
        }

        @Override
        public int getCount() {
            return views.size() <= 0 ? 0 : views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        // Page order: emoticon page first, then hot topic pages, then theme pages
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For example, with 3 hot themes, page 2 binds themeList.get(1) and page 5 binds
            // themes.get(5 - 1 - 3), which is themes.get(1).
            View view = views.get(position);
            if (view instanceof TopEmoticonView) {
                ((TopEmoticonView) view).bindView(emoticonInfo);
            } else if (view instanceof TopHotView) {
                ((TopHotView) view).bindView(themeList.get(position - 1), topicId);
            } else if (view instanceof TopThemeView) {
                ((TopThemeView) view).bindView(themes.get(position - 1 - themeList.size()));
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * The pages are reached through the adapter's own copy, because viewManager is set to null
     * above. Each page's destroy runs before the pager and the tab strip release their views.
     */
    public void destroy() {
        if (tabManager != null) {
            tabManager.clear();
            tabManager = null;
        }
        if (viewManager != null) {
            viewManager.clear();
            viewManager = null;
        }
        if (topPagerAdapter != null) {
            ArrayList<View> views = topPagerAdapter.getViews();
            if (views != null && views.size() > 0) {
                for (int i = 0; i < views.size(); i++) {
                    View view = views.get(i);
                    if (view instanceof TopEmoticonView) {
                        ((TopEmoticonView) view).destroy();
                    } else if (view instanceof TopHotView) {
                        ((TopHotView) view).destroy();
                    } else if (view instanceof TopThemeView) {
                        ((TopThemeView) view).destroy();
                    }
                }
            }
            views.clear();
            topPagerAdapter.notifyDataSetChanged();
            topPagerAdapter = null;
        }
        if (topViewpager != null) {
            topViewpager.removeAllViews();
            topViewpager.removeAllViewsInLayout();
            topViewpager = null;
        }
        if (topLayout != null) {
            topLayout.removeAllTabs();
            topLayout.removeAllViewsInLayout();
            topLayout = null;
        }
        // These are the caller's lists from bindData, so clearing them empties them for the caller
        // too.
        if (themeList != null) {
            themeList.clear();
            themeList = null;
        }
        if (themes != null) {
            themes.clear();
            themes = null;
        }
        if (emoticonInfo != null) {
            emoticonInfo.clear();
            emoticonInfo = null;
        }
    }
}
