/*
 * Keeps the indicator dots of a paged grid in step with a ViewPager: when a page is selected, the
 * dot at that index gets the selected drawable and every other dot gets the default one. The dots
 * are read from the adapter's radios list on each call, so the listener follows whatever the
 * adapter's last populate built.
 */
package com.zenralix.sticker.ui.sticker.pendant.top;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.zenralix.sticker.R;

class PageIndicatorListener implements ViewPager.OnPageChangeListener {

    private LinearLayout indicatorContainer;

    private TopItemPagerAdapter pagerAdapter;

    public PageIndicatorListener(TopItemPagerAdapter pagerAdapter, LinearLayout indicatorContainer) {
        this.indicatorContainer = indicatorContainer;
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (pagerAdapter.getRadios() != null) {
            for (int i = 0; i < pagerAdapter.getRadios().size(); i++) {
                if (position == i) {
                    pagerAdapter.getRadios().get(i).setBackgroundResource(R.drawable.item_top_pager_indicator_selected);
                } else {
                    pagerAdapter.getRadios().get(i).setBackgroundResource(R.drawable.item_top_pager_indicator_default);
                }
            }
            // Invalidates and relayouts the container so the swapped backgrounds are redrawn. With
            // a single page the list is empty, and only this redraw runs.
            indicatorContainer.invalidate();
            indicatorContainer.requestLayout();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
