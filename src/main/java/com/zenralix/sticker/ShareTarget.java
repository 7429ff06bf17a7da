/*
 * One entry of the share list, holding a label, icon resource, selection flag, package, optional
 * activity name, optional ResolveInfo and a mode that both constructors set to 2. loadIconInto
 * uses the resource id when it is positive and otherwise loads the icon from the ResolveInfo; if
 * neither is available, the view is left unchanged.
 */
package com.zenralix.sticker;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;

/**
 * 分享栏目条目
 *
 */
public class ShareTarget {
    public boolean selected = false;
    public String label;
    public int iconRes;
    public String packageName;
    public String activityName;

    public ShareTarget(String label, int iconRes, boolean selected, String packageName) {
        this.label = label;
        this.iconRes = iconRes;
        this.selected = selected;
        this.packageName = packageName;
        this.mode = 2;
    }

    public ShareTarget(String label, int iconRes, boolean selected, String packageName, String className) {
        this.label = label;
        this.iconRes = iconRes;
        this.selected = selected;
        this.packageName = packageName;
        this.activityName = className;
        this.mode = 2;
    }

    private ResolveInfo resolveInfo;

    public void loadIconInto(ImageView imageView, Context context) {
        if (iconRes > 0) {
            imageView.setImageResource(iconRes);
        } else if (resolveInfo != null) {
            imageView.setImageDrawable(resolveInfo.loadIcon(context.getPackageManager()));
        }
    }

    /**
     * Not interpreted anywhere in this class; ShareThemeLoader leaves it at the constructor value
     * 2.
     */
    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    /**
     * Returns this so that construction and setting can be chained.
     */
    public ShareTarget setResolveInfo(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
        return this;
    }
}
