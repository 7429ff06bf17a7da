/*
 * Shows a two-slot row for the first two themes of a topic, labelled hot and new. Tapping either
 * slot opens the theme details screen. bindView fills titles and covers and stores the theme list
 * and topic id in fields. onClick reads those fields to choose index 0 or 1 for the tapped
 * container, then reports the tap and starts the activity. Taps before any full bind do nothing,
 * because the fields are still null then.
 */
package com.zenralix.sticker.ui.sticker.square;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenralix.sticker.R;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.data.model.ThemeInfo;
import com.zenralix.sticker.data.model.TopicInfo;
import com.zenralix.sticker.ui.home.HomeActivity;
import com.zenralix.sticker.ui.sticker.detail.emoji.ThemeDetailsActivity;

import java.util.List;

public class SquarePopular extends FrameLayout implements View.OnClickListener {
    private TextView    hotTv;
    private ImageView   hotIc;
    private TextView    newTv;
    private ImageView   newIc;
    private LinearLayout rootView;
    private ImageView     divider;
    private List<ThemeInfo.Theme> themes;
    private String topicId;

    public SquarePopular(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates into this view itself, so the lookups below search that layout; only the two
     * containers take clicks, and this view handles both.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_square_popular, this, true);
        LinearLayout hotThemeContainer = (LinearLayout) findViewById(R.id.hot_theme_container);
        LinearLayout newThemeContainer = (LinearLayout) findViewById(R.id.new_theme_container);
        rootView = (LinearLayout) findViewById(R.id.popular_root);
        divider = (ImageView) findViewById(R.id.innerDivider);

        hotIc = (ImageView) findViewById(R.id.hot_theme_ic);
        hotTv = (TextView) findViewById(R.id.hot_theme_tv);

        newIc = (ImageView) findViewById(R.id.new_theme_ic);
        newTv = (TextView) findViewById(R.id.new_theme_tv);

        hotThemeContainer.setOnClickListener(this);
        newThemeContainer.setOnClickListener(this);
    }

    public void bindView(TopicInfo.Topic topic) {
        // At least two themes are needed because indices 0 and 1 are read below. With fewer, the
        // row and its divider are hidden and the fields from any earlier bind are kept; a later
        // bind with two or more shows them again.
        if(topic == null || topic.getThemes() == null || topic.getThemes().size() < 2) {
            if(rootView!=null){
                rootView.setVisibility(GONE);
                divider.setVisibility(GONE);
            }
            return;
        }
        rootView.setVisibility(VISIBLE);
        divider.setVisibility(VISIBLE);
        themes=topic.getThemes();
        topicId
                =topic.getTopicId();
        // Hot is index 0 and new is index 1; e.g. themes [A, B, C] shows A as hot and B as new,
        // and C is not shown.
        ThemeInfo.Theme hotTheme=themes.get(0);
        ThemeInfo.Theme newTheme=themes.get(1);
        hotTv.setText(hotTheme.getTitle());
        newTv.setText(newTheme.getTitle());
        // A cover loads only when its URL is non-empty; otherwise the ImageView keeps whatever it
        // showed before.
        if (hotTheme!=null&& !TextUtils.isEmpty(hotTheme.getCover())) {
            Glide.with(getContext()).load(hotTheme.getCover()).asBitmap().into(hotIc);
        }
        if (hotTheme!=null&& !TextUtils.isEmpty(newTheme.getCover())) {
            Glide.with(getContext()).load(newTheme.getCover()).asBitmap().into(newIc);
        }
    }


    @Override
    public void onClick(View v) {
        // Both fields are set together only by a bind with at least two themes.
        if(themes==null || topicId==null){
            return;
        }
        // Dispatches by the clicked view's id; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.hot_theme_container:
                clickExecute(themes.get(0));
                break;
            case R.id.new_theme_container:
                clickExecute(themes.get(1));
                break;
        }
    }

    private void clickExecute(ThemeInfo.Theme theme) {
        if(theme==null){
            return;
        }
        // Reports the theme id as a string with the current topic id before starting the details
        // screen.
        StatsReporter.reportSquareTheme(String.valueOf(theme.getId()),topicId);
        Intent intent = new Intent(getContext(), ThemeDetailsActivity.class);
        intent.putExtra("topicID", topicId);
        intent.putExtra("themeUrl", theme.getCover());
        intent.putExtra("titleID", theme.getTitle());
        intent.putExtra("themeID", String.valueOf(theme.getId()));
        // Opens the details screen with collecting turned off; the next line casts the context to
        // HomeActivity, so this view must be created with that activity.
        intent.putExtra("can_collection",false);
        ((HomeActivity)getContext()).startActivity(intent);
    }
}
