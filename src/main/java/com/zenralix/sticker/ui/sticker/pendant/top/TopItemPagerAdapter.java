/*
 * Splits a list of emoticons into pages of eight, each shown by a TopItemView that is reused, and
 * builds one 6dp indicator dot per page for a container to show. populate rebuilds the page views
 * and the dots, then notifies the pager. Because every item reports POSITION_NONE, the pager then
 * re-creates each page and binds it to its slice of the list. reset empties everything back to
 * zero pages.
 */
package com.zenralix.sticker.ui.sticker.pendant.top;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenralix.sticker.R;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.utility.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class TopItemPagerAdapter extends PagerAdapter {
    private Context context;

    private int pageSize = 8;
    ArrayList<EmoticonInfo> emoticons = new ArrayList<>();
    ArrayList<TopItemView> itemViews = new ArrayList<>();
    ArrayList<TextView> radios = new ArrayList<>();

    public TopItemPagerAdapter(Context context) {
        this.context = context;
    }

    public ArrayList<TextView> getRadios() {
        return radios;
    }

    public void populate(List<EmoticonInfo> datas) {
        emoticons.clear();
        emoticons.addAll(datas);

        itemViews.clear();
        radios.clear();

        // This is ceiling division with a floor of one page. From 0 to 8 items give 1 page, 16
        // give 2, and 20 give 20/8+1 = 3. An empty list still yields one empty page.
        int pageCount = datas.size() <= pageSize ? 1 : datas.size() % pageSize == 0 ? datas.size() / pageSize : datas.size() % pageSize > 0 ? datas.size() / pageSize + 1 : 0;

        for (int i = 0; i < pageCount; i++) {
            addPage();
            // Indicator dots only when there is more than one page
            if (pageCount > 1) {
                addRadio(i, pageCount);
            }
        }

        notifyDataSetChanged();
    }

    private void addPage() {
        TopItemView topItemView = new TopItemView(context);
        topItemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        itemViews.add(topItemView);
    }

    /**
     * Builds dot i of pageCount. Dot 0 starts with the selected drawable to match the pager's
     * first page, and the others keep the default one until PageIndicatorListener changes them.
     */
    private void addRadio(int i, int pageCount) {
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(context, 6), DensityUtils.dpToPx(context, 6));
        textView.setBackgroundResource(R.drawable.item_top_pager_indicator_default);

        if (i == 0) {
            textView.setBackgroundResource(R.drawable.item_top_pager_indicator_selected);
        }
        // Every dot but the last gets an 8dp right gap.
        if (i != pageCount - 1) {
            layoutParams.setMargins(0, 0, DensityUtils.dpToPx(context, 8), 0);
        }
        textView.setLayoutParams(layoutParams);
        radios.add(textView);
    }

    @Override
    public int getCount() {
        return itemViews.size() <= 0 ? 0 : itemViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes each notifyDataSetChanged drop and re-create every page,
        // so a new populate rebinds views the pager already holds.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TopItemView view = itemViews.get(position);
        // Page n shows the items from 8*n up to 8*(n+1), capped at the list size. With 20 items,
        // page 2 binds subList(16, 20) and page 0 binds subList(0, 8). With fewer than 8 items,
        // page 0 binds the whole list.
        view.bindView(position == 0 ? emoticons.subList(0, pageSize > emoticons.size() ? emoticons.size() : pageSize) : emoticons.subList(pageSize * position, pageSize * (position + 1) > emoticons.size() ? emoticons.size() : pageSize * (position + 1)));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * After this, getCount returns 0 and the pager removes all pages.
     */
    public void reset() {
        if (emoticons != null) {
            emoticons.clear();
        }
        if (itemViews != null) {
            itemViews.clear();
        }
        if (radios != null) {
            radios.clear();
        }
        notifyDataSetChanged();
    }
}
