/*
 * RecyclerView adapter that lists share-target activities (ResolveInfo) with icon and label and
 * passes taps to an optional listener. setApps replaces the list and refreshes every row.
 * onBindViewHolder stores each row's ResolveInfo as the item view's tag and sets the adapter
 * itself as the shared click listener, and onClick reads that tag back. One package and activity
 * pair gets a fixed string resource as its label instead of its own.
 */
package com.zenralix.sticker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ShareAppAdapter extends RecyclerView.Adapter<ShareAppAdapter.AppViewHolder>
        implements View.OnClickListener {
    private Context context;
    private PackageManager packageManager;
    private List<ResolveInfo> apps;
    private OnItemClickListener clickListener;

    /**
     * Starts empty and without a listener, so no rows appear until setApps is called.
     */
    public ShareAppAdapter(Context context, PackageManager packageManager) {
        this.apps = new ArrayList<>();
        this.clickListener = null;
        this.context = context;
        this.packageManager = packageManager;
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public ShareAppAdapter.AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater.from(context).inflate(R.layout.item_share_app, parent,
                        false);
        return new AppViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ShareAppAdapter.AppViewHolder holder, int position) {
        ResolveInfo app = getApp(position);
        holder.itemView.setTag(app);
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(this);
        // Loading an icon or label can throw. A failure is only logged, and the row keeps whatever
        // the recycled holder last showed.
        try {
            // For this one package and activity pair, the label comes from a string resource
            // instead of loadLabel, while the icon is still loaded.
            if ("com.tencent.mobileqq".equals(app.activityInfo.packageName) &&
                    "com.tencent.mobileqq.activity.JumpActivity".equals(app.activityInfo.name)) {
                Drawable appIcon = app.loadIcon(this.packageManager);
                holder.labelView.setText(context.getString(R.string.share_qq_friends));
                holder.iconView.setImageDrawable(appIcon);
            } else {
                CharSequence appName = app.loadLabel(this.packageManager);
                Drawable appIcon = app.loadIcon(this.packageManager);
                holder.labelView.setText(appName);
                holder.iconView.setImageDrawable(appIcon);
            }
        } catch (Exception e) {
            Log.d("ShareAppAdapter", "e:" + e.toString());
        }
    }

    /**
     * Copies appList into the adapter's own list, so later changes to appList do not reach the
     * rows until setApps is called again.
     */
    public void setApps(List<ResolveInfo> appList) {
        apps.clear();
        apps.addAll(appList);
        notifyDataSetChanged();
    }

    /**
     * The tag was set in onBindViewHolder, so it holds the tapped row's ResolveInfo. Taps are
     * ignored while no listener is set.
     */
    public void onClick(View view) {
        ResolveInfo app = (ResolveInfo) view.getTag();
        if (clickListener != null) {
            clickListener.onItemClick(view, app);
        }
    }

    public int getItemCount() {
        return apps.size();
    }

    private ResolveInfo getApp(int position) {
        return apps.get(position);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, ResolveInfo resolveInfo);
    }

    /**
     * Looks up the icon and label views once for each inflated row.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView iconView;
        TextView labelView;

        AppViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.iconView = (ImageView) itemView.findViewById(R.id.item_mtrl_editorial_image);
            this.labelView = (TextView) itemView.findViewById(R.id.item_mtrl_list_code_name);
        }
    }
}
