/*
 * A FrameLayout that shows emoticons in a ViewPager with a row of indicator TextViews beneath it,
 * or a tip panel when the list is null or empty. bindView hands at most 64 emoticons to
 * TopItemPagerAdapter, then copies the adapter's indicator views into the row. A single
 * PageIndicatorListener is attached to the pager and is also called directly to restore the page
 * saved by resetPager. The tip's button starts HomeActivity through a PendingIntent, broadcasts
 * the suspended action and reports a stats event. destroy detaches listeners and clears the pager,
 * the row and the adapter.
 */
package com.zenralix.sticker.ui.sticker.pendant.top;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenralix.sticker.R;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.ui.home.HomeActivity;
import com.zenralix.sticker.ui.sticker.pendant.PendantManager;

import java.util.ArrayList;

/**
 * 自定义组合控件
 * 由list和viewpager构成
 * 上方是由viewpager实现的表情显示
 * 下方是由list（这里用的LinearLayout模拟的list）实现的模拟List
 * 两者通过PageListener实现表情选中状态的联动
 */
public class TopEmoticonView extends FrameLayout {
    private ViewPager viewPager;
    private TopItemPagerAdapter pagerAdapter;
    private LinearLayout llContent;
    private ArrayList<TextView> itemRadios;
    private PageIndicatorListener topPagerChangerListener;

    /**
     * Page index saved by resetPager; -1 means none has been saved, so bindView skips
     * re-selecting.
     */
    private int currentItem = -1;
    private LinearLayout tipContent;
    private Button tipAction;
    private TipClickListener tipClickListener;

    public TopEmoticonView(Context context) {
        super(context);
        init();
    }

    private void init() {
        Context contextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.TranslucentActivityTheme);
        // Passing this as root with attachToRoot true makes the layout's views children of this
        // FrameLayout, which is why the findViewById calls can reach them.
        LayoutInflater.from(contextThemeWrapper).inflate(R.layout.item_top_emoticon, this, true);
        tipContent = (LinearLayout) findViewById(R.id.item_top_emoticon_tip_content);
        tipAction = (Button) findViewById(R.id.item_top_emoticon_tip_action);

        viewPager = (ViewPager) findViewById(R.id.item_top_emoticon_viewpager);
        pagerAdapter = new TopItemPagerAdapter(getContext());
        viewPager.setAdapter(pagerAdapter);

        llContent = (LinearLayout) findViewById(R.id.item_top_emoticon_dots);
        // The same listener instance serves both the pager and the indicator row, so bindView and
        // resetPager can drive selection by calling its onPageSelected directly.
        topPagerChangerListener = new PageIndicatorListener(pagerAdapter, llContent);

        viewPager.addOnPageChangeListener(topPagerChangerListener);

    }

    /**
     * 对viewpager和下方的list控件绑定数据
     *
     * @param bean viewpager控件所需的数据源
     */
    public void bindView(ArrayList<EmoticonInfo> bean) {
        // Null and empty lists both fall through to the tip panel.
        if (bean != null && bean.size() > 0) {
            tipContent.setVisibility(GONE);
            // Only the first 64 emoticons are shown: a list of 100 passes indexes 0 to 63 as a
            // subList view of bean, while a list of 64 or fewer passes whole.
            if (bean.size() > 64) {
                pagerAdapter.populate(bean.subList(0, 64));
            } else {
                pagerAdapter.populate(bean);
            }
            // Clears the indicators from an earlier bind before adding the adapter's current ones,
            // so the row matches the pages just populated.
            llContent.removeAllViews();
            itemRadios = pagerAdapter.getRadios();
            for (int idx = 0; idx < itemRadios.size(); idx++) {
                llContent.addView(itemRadios.get(idx));
            }

            if (currentItem != -1) {
                // 如果有滑动，则选中刚才滑动的item
                topPagerChangerListener.onPageSelected(currentItem);
            }
        } else {
            createTip();
            // The tip event is reported only while PendantManager's shown flag is true.
            if (PendantManager.getInstance(getContext()).shown) {
                StatsReporter.reportTipEvent("show");
            }
        }

    }

    private void createTip() {
        tipContent.setVisibility(VISIBLE);
        tipClickListener = new TipClickListener();
        tipAction.setOnClickListener(tipClickListener);
    }

    /**
     * Stores the pager's current page and reapplies it, so the next bindView with data can select
     * it again after repopulating.
     */
    public void resetPager() {
        currentItem = viewPager.getCurrentItem();
        topPagerChangerListener.onPageSelected(currentItem);
    }

    class TipClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                Intent resultIntent = new Intent(getContext(), HomeActivity.class);
                resultIntent.putExtra(HomeActivity.EXTRA_PAGE, 1);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and
                // replaces its extras; SINGLE_TOP lets an instance already on top receive the
                // intent instead of a new one being started.
                final PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0,
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                getContext().startIntentSender(pendingIntent.getIntentSender(), null, 0, 0, 0);
                // Runs only if starting the intent sender did not throw; any exception skips it
                // and is dropped.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.zenralix.sticker.action.suspended"));
            } catch (Exception ignored) {
            }
            // Reported on every click, whether or not the launch succeeded.
            StatsReporter.reportTipEvent("click");
        }
    }

    /**
     * Nulls llContent, tipAction and the page listener, so bindView and resetPager must not be
     * called after this.
     */
    public void destroy() {
        if (tipAction != null) {
            tipAction.setOnClickListener(null);
            tipAction = null;
        }
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
            viewPager.removeAllViews();
            viewPager.removeAllViewsInLayout();
        }
        if (llContent != null) {
            llContent.removeAllViews();
            llContent.removeAllViewsInLayout();
            llContent = null;
        }
        if (itemRadios != null) {
            itemRadios.clear();
        }
        if (pagerAdapter != null) {
            pagerAdapter.reset();
        }
        tipClickListener = null;
        topPagerChangerListener = null;
    }
}
