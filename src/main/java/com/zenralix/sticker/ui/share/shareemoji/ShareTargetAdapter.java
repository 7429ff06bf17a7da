/*
 * Backs a list of share targets, inflating a new item view for each position and labelling it by
 * the target's mode. Mode 0 and mode 1 use fixed string resources, and mode 2 uses the target's
 * own label. Items are copied into an internal list, which setItems replaces as a whole.
 * setFavoriteIcon and isFavoriteIconSet address the second-to-last item, which matches the order
 * ShareTargetLoader builds: app targets, then the favorite entry, then the save entry.
 */
package com.zenralix.sticker.ui.share.shareemoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ShareTarget;

import java.util.ArrayList;
import java.util.List;

class ShareTargetAdapter extends BaseAdapter{
    private Context context;

    private List<ShareTarget> items;


    /**
     * items is still null here, so a new list is always created and the caller's targets are
     * copied into it. Later changes to the caller's list do not reach the adapter.
     */
    ShareTargetAdapter(Context context, List<ShareTarget> items) {
        this.context = context;
        if( this.items == null ) {
            this.items = new ArrayList<>();
            this.items.clear();
        }
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the target's mode, so it must lie in 0..2 to fit getViewTypeCount.
        return items.get(position).getMode();
    }

    @Override
    public int getViewTypeCount() {
		return 3;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, even when convertView is given, so nothing from a
        // recycled row carries over.
        View root = LayoutInflater.from(context).inflate(R.layout.item_share_emoji, parent, false);
        TextView tvLabel = (TextView)root.findViewById(R.id.tv_label);
        ImageView ivIcon = (ImageView)root.findViewById(R.id.iv_icon);
        ShareTarget shareTarget = items.get(position);
        switch (getItemViewType(position)) {
            case 0: // favorite entry
                tvLabel.setText(DAApp.getInstance().getString(R.string.favorite_added));
                break;

            case 1: // save entry
                tvLabel.setText(DAApp.getInstance().getString(R.string.save_emoticon));
                break;

            case 2: // app share target
                tvLabel.setText(shareTarget.label);
                break;

            default:
                break;
        }
        ivIcon.setVisibility(View.VISIBLE);
        // The icon is loaded for every mode, including the favorite and save entries.
        shareTarget.loadIconInto(ivIcon,context);
        return root;
    }

    void setItems(List<ShareTarget> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    void setFavoriteIcon(int favoriteIcon) {
        if(items == null || items.size() == 0) {
            return;
        }
        // Expects at least two items, with the favorite entry just before the trailing save entry.
        items.get(items.size() - 2).iconRes = favoriteIcon;
        notifyDataSetChanged();
    }

    boolean isFavoriteIconSet(){
        if(items == null || items.size() == 0) {
            return false;
        }
       // True only when the favorite entry's icon is R.drawable.gridview12.
       return items.get(items.size() - 2).iconRes == R.drawable.gridview12;
    }
}
