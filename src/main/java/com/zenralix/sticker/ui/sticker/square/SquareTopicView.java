/*
 * Shows a titled topic row with a horizontal list of theme cards and an optional "more" link to
 * the topic's detail screen. bindView first stores each given new-theme id in NewThemeDao with
 * flag 1, unless that store already knows the id. It then shows or hides the link and hands the
 * topic's themes, plus the ids NewThemeDao returns, to the inner adapter, which marks the matching
 * cards. Tapping a card reports it, opens theme details and stores the theme with flag 0. After
 * 500 ms it rebinds the adapter with a fresh id list, so the marks follow what NewThemeDao
 * reports. NewThemeDao is the state shared between binding and clicking.
 */
package com.zenralix.sticker.ui.sticker.square;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.zenralix.sticker.NewThemeDao;
import com.zenralix.sticker.R;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.data.model.ThemeInfo;
import com.zenralix.sticker.data.model.TopicInfo;
import com.zenralix.sticker.ui.home.HomeActivity;
import com.zenralix.sticker.ui.sticker.detail.emoji.ThemeDetailsActivity;
import com.zenralix.sticker.ui.sticker.detail.theme.TopicDetailActivity;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.widgets.CornersImageView;

import java.util.ArrayList;
import java.util.List;

public class SquareTopicView extends FrameLayout {
    private TextView title;
    private TextView loadMore;
    private RecyclerView itemRecycle;
    private String topicId;

    private ThemeCycleAdapter itemCycleAdapter;

    public SquareTopicView(Context context) {
        super(context);
        init();
    }

    /**
     * Builds the horizontal list once per view; later binds only swap the adapter's data.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_square_topic, this, true);
        title = (TextView) findViewById(R.id.title);
        loadMore = (TextView) findViewById(R.id.load_more);
        itemRecycle = (RecyclerView) findViewById(R.id.item_recycle);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        itemCycleAdapter = new ThemeCycleAdapter();
        itemRecycle.setLayoutManager(linearLayoutManager);
        itemRecycle.setAdapter(itemCycleAdapter);
    }

    public void bindView(final TopicInfo.Topic topic, int[] newThemeIds) {
        // getThemes must be non-null here; an empty list returns early and leaves the previous
        // bind's title, link and cards shown.
        if (topic == null || topic.getThemes().size() <= 0) {
            return;
        }
        // newThemeIds must be non-null; each id is stringified, e.g. 42 becomes "42", and stored
        // with flag 1 only when isNewTheme returns false, so stored ids keep their flag.
        for (int i = 0; i < newThemeIds.length; i++) {
            if (!NewThemeDao.getInstance().isNewTheme(String.valueOf(newThemeIds[i]), getContext())) {
                NewThemeDao.getInstance().addNewTheme(String.valueOf(newThemeIds[i]), 1, getContext());
            }
        }
        if (topic.isHasMore()) {
            loadMore.setVisibility(View.VISIBLE);
            // A new listener is set on every bind and captures this topic, so a recycled row opens
            // the topic it currently shows.
            loadMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), TopicDetailActivity.class);
                    intent.putExtra("TOPIC_ID", topic.getTopicId());
                    intent.putExtra("TOPIC_TITLE", topic.getStyle().getTitle());
                    getContext().startActivity(intent);
                }
            });
        } else {
            loadMore.setVisibility(View.GONE);
        }
        // Kept for card clicks, which report it and pass it to the details screen.
        topicId = topic.getTopicId();
        title.setText(topic.getStyle().getTitle());
        // The id list is read from NewThemeDao after the loop above, so it already includes ids
        // just added.
        itemCycleAdapter.setThemes(topic.getThemes(), NewThemeDao.getInstance().getNewThemeIds(getContext()));
    }

    /**
     * 横向循环滚动适配器
     */
    class ThemeCycleAdapter extends RecyclerView.Adapter<ThemeViewHolder> {
        /**
         * Holds the current topic's themes and the stringified new-theme ids, both replaced only
         * through setThemes.
         */
        private List<ThemeInfo.Theme> themes;
        private ArrayList<String> newThemeIds;

        @Override
        public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public ThemeViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new ThemeViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_square_theme, parent, false));
        }

        @Override
        public void onBindViewHolder(ThemeViewHolder holder, int position) {
            bindItemViewHolder(holder, position);
        }

        /**
         * Only the first card gets 16 dp of left padding; the others reset it, because holders are
         * recycled across positions.
         */
        public void bindItemViewHolder(final ThemeViewHolder holder, int position) {
            if(position==0) {
                holder.container.setPadding(DensityUtils.dpToPx(SquareTopicView.this.getContext(), 16),0,0,0);
            }else{
                holder.container.setPadding(0,0,0,0);
            }
            // Cleared first so a recycled card shows no stale bitmap while its cover loads.
            holder.cover.setImageBitmap(null);
            holder.titleView.setText(themes.get(position).getTitle());

            // Clears the holder's earlier load, so a late cover of the theme it showed before
            // cannot replace this one.
            if (holder.coverTarget != null) {
                Glide.clear(holder.coverTarget);
            }
            // Glide's into returns the target passed in, so it is kept here for the next bind to
            // clear.
            holder.coverTarget = Glide.with(getContext()).load(themes.get(position).getCover()).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                    holder.cover.setBitmap(resource);
                }
            });

            // newThemeIds must already be set by setThemes whenever themes is non-null.
            if (newThemeIds.contains(String.valueOf(themes.get(position).getId()))) {
                holder.newMark.setVisibility(VISIBLE);
            } else {
                holder.newMark.setVisibility(GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Zero until setThemes runs, so no bind reads themes or newThemeIds before they are
            // set.
            return themes == null ? 0 : themes.size();
        }

        /**
         * Replaces both lists and redraws every card through notifyDataSetChanged.
         */
        public void setThemes(List<ThemeInfo.Theme> themes, ArrayList<String> newThemeIds) {
            this.themes = themes;
            this.newThemeIds = newThemeIds;
            notifyDataSetChanged();
        }

        public List<ThemeInfo.Theme> getThemes() {
            return themes;
        }
    }

    class ThemeViewHolder extends RecyclerView.ViewHolder {
        TextView newMark;
        CornersImageView cover;
        TextView titleView;
        LinearLayout container;
        /**
         * Pending cover load for this card, cleared on the next bind.
         */
        SimpleTarget<Bitmap> coverTarget;

        public ThemeViewHolder(final View itemView) {
            super(itemView);
            newMark = (TextView) itemView.findViewById(R.id.new_mark);
            cover = (CornersImageView) itemView.findViewById(R.id.cover);
            titleView = (TextView) itemView.findViewById(R.id.theme_name);
            container = (LinearLayout) itemView.findViewById(R.id.container);

            // Set once per holder; it reads the theme at getLayoutPosition when tapped, so it
            // follows whatever the holder shows then.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatsReporter.reportSquareTheme(String.valueOf(itemCycleAdapter.getThemes().get(getLayoutPosition()).getId()), topicId);
                    Intent intent = new Intent(getContext(), ThemeDetailsActivity.class);
                    intent.putExtra("topicID", topicId);
                    intent.putExtra("themeUrl",itemCycleAdapter.getThemes().get(getLayoutPosition()).getCover());
                    intent.putExtra("titleID",itemCycleAdapter.getThemes().get(getLayoutPosition()).getTitle());
                    intent.putExtra("shareDesc", itemCycleAdapter.getThemes().get(getLayoutPosition()).getShareDesc());
                    intent.putExtra("shareUrl", itemCycleAdapter.getThemes().get(getLayoutPosition()).getShareUrl());
                    intent.putExtra("themeID", String.valueOf(itemCycleAdapter.getThemes().get(getLayoutPosition()).getId()));
                    ((HomeActivity)getContext()).startActivity(intent);
                    // Stored with flag 0 after the details screen is started.
                    NewThemeDao.getInstance().addNewTheme(String.valueOf(itemCycleAdapter.getThemes().get(getLayoutPosition()).getId()), 0, getContext());
                    // After 500 ms, rebinds the same theme list with a fresh id list from
                    // NewThemeDao, and every card's mark is redrawn.
                    itemRecycle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            itemCycleAdapter.setThemes(itemCycleAdapter.themes, NewThemeDao.getInstance().getNewThemeIds(getContext()));
                        }
                    }, 500);
                }
            });
        }
    }
}
