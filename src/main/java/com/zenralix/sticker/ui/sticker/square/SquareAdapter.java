/*
 * Feeds a RecyclerView from one TopicInfo, one row per topic in its list. The row type comes from
 * position and topic id: position 0 is the banner, a topic with id "popularTopic001" gets the
 * popular row, and every other topic gets a topic row. onCreateViewHolder builds the custom view
 * for the type, and onBindViewHolder casts itemView back to that view and binds the topic at the
 * same position. The adapter remembers the last banner and topic views it created, and
 * releaseViews uses those references to clean up. The list stays empty until setTopicInfo supplies
 * data.
 */
package com.zenralix.sticker.ui.sticker.square;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zenralix.sticker.data.model.TopicInfo;
import com.zenralix.sticker.utility.DensityUtils;

public class SquareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private TopicInfo topicInfo;

    private int screenWidth;
    private Context context;

    private SquareBannerView bannerView;
    private SquarePopular    popularView;
    private SquareTopicView  topicView;

    private int[] newThemeIds;

    public SquareAdapter(Context context) {
        this.context = context;
        // Read once here; the banner height is screenWidth / 16 * 9 in integer steps, e.g. 1080
        // gives 67 * 9 = 603 px.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    public void setTopicInfo(TopicInfo info) {
        topicInfo = info;
        // info must be non-null; its new-theme ids are handed to every topic row on bind.
        newThemeIds=info.getNewThemeIds();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Left null only for an unknown type, which getItemViewType never returns since it yields
        // only 0, 1 or 2.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
                // Each banner creation overwrites this field, so only the most recent banner is
                // tracked for releaseViews.
                bannerView = new SquareBannerView(context);
                bannerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth / 16 * 9));
                holder = new BannerViewHolder(bannerView);
                break;
            case 1:
                topicView = new SquareTopicView(context);
                topicView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new TopicViewHolder(topicView);
                break;
            case 2:
                popularView = new SquarePopular(context);
                popularView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new PopularViewHolder(popularView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's own type, so each cast matches the view created for that type.
        switch (holder.getItemViewType()) {
            case 0:
                ((SquareBannerView) holder.itemView).bindView(topicInfo.getTopics().get(position));
                break;
            case 1:
                SquareTopicView squareTopicView=(SquareTopicView) holder.itemView;
                squareTopicView.bindView(topicInfo.getTopics().get(position),newThemeIds);
                // Only the topic row at position 1 gets a 20 dp top padding; a recycled row at any
                // other position loses it.
                if(position==1){
                    squareTopicView.setPadding(0,DensityUtils.dpToPx(context,20),0,0);
                }else{
                    squareTopicView.setPadding(0,0,0,0);
                }
                break;
            case 2:
                ((SquarePopular) holder.itemView).bindView(topicInfo.getTopics().get(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Zero while topicInfo is null, so no view type or bind is requested before setTopicInfo.
        return topicInfo == null ? 0 : topicInfo.getTopics().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the banner, whatever its topic id; e.g. a "popularTopic001" topic
        // at index 0 still binds as a banner.
        if (position == 0) {
            return 0;
        }else{
            // Matches by exact id string, so only a topic whose id equals "popularTopic001" gets
            // the popular row.
            if (topicInfo.getTopics().get(position).getTopicId().equals("popularTopic001")) {
                return 2;
            }else{
                return 1;
            }
        }
    }

    class BannerViewHolder extends RecyclerView.ViewHolder {
        public BannerViewHolder(View itemView) {
            super(itemView);
        }
    }

    class TopicViewHolder extends RecyclerView.ViewHolder {
        public TopicViewHolder(View itemView) {
            super(itemView);
        }
    }

    class PopularViewHolder extends RecyclerView.ViewHolder {
        public PopularViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Destroys the tracked banner and drops the banner and topic references.
     */
    public void releaseViews(){
        if(bannerView!=null){
            bannerView.destroy();
        }
        bannerView=null;
        topicView=null;
    }
}
