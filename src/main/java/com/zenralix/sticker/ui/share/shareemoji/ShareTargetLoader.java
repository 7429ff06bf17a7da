/*
 * Builds, on a background thread, the share targets shown by ShareTargetAdapter. Package names and
 * labels come from two string-array resources. For each package it adds an "original" target and,
 * when the process flag is off, a "dual" target, each only if PackageUtils reports that variant
 * available. App targets are cut to the first six. A favorite entry (mode 0) and then a save entry
 * (mode 1) are always appended last, an order the adapter relies on. getLabel reads the labels and
 * packageNames fields filled during the build, so it works only once a build has started.
 */
package com.zenralix.sticker.ui.share.shareemoji;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.v4.content.AsyncTaskLoader;

import com.zenralix.sticker.ProcessNameResolver;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ShareDispatcher;
import com.zenralix.sticker.ShareTarget;
import com.zenralix.sticker.utility.PackageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ShareTargetLoader extends AsyncTaskLoader<List<ShareTarget>> {
    private Context context;
    private String[] labels;
    /**
     * Copy of the package-name resource, refilled on each build and used by getLabel for index
     * lookup.
     */
    private ArrayList<String> packageNames;

    @Override
    public List<ShareTarget> loadInBackground() {
        return loadShareItems();
    }

    ShareTargetLoader(Context context) {
        super(context);
        this.context = context;
    }

    public List<ShareTarget> loadShareItems() {
        // Short delay before building the list.
        SystemClock.sleep(100);
        // Called from loadInBackground, so the sleep runs on the loader's worker thread, not the
        // UI thread.
        return buildShareItems( context );
    }

    private List<ShareTarget> buildShareItems(Context context) {
        // Both icon arrays are indexed by the position in the package-name resource: "selected"
        // icons go with original targets and "normal" icons with dual ones. That resource must
        // therefore have no more than three entries.
        int normalIcons[] = {
                R.drawable.ic_share_weix_n,
                R.drawable.ic_share_qq_n,
                R.drawable.ic_share_qqzone_n
        };

        int selectedIcons[] = {
                R.drawable.ic_share_to_wexin,
                R.drawable.ic_share_to_qq,
                R.drawable.ic_share_to_qquzone,
        };
        List<ShareTarget> items = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        String packageNames[] = context.getResources().getStringArray(R.array.share_package_name);
        labels = context.getResources().getStringArray(R.array.share_label_key);
        this.packageNames = new ArrayList<>();
        Collections.addAll(this.packageNames, packageNames);

        for (int index = 0; index < packageNames.length; index++) {

            // An entry containing this package name is used as an activity class name. Each target
            // for it gets an explicit component in that package, resolved directly rather than by
            // an ACTION_SEND query.
            if ( packageNames[index].contains("com.tencent.mm")){
                //
                // WeChat
                //
                if ( PackageUtils.isOriginalAvailable("com.tencent.mm")){
                    ShareTarget shareTarget = new ShareTarget(getLabel(packageNames[index], true), selectedIcons[index], true, "com.tencent.mm", packageNames[index]);
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.tencent.mm", packageNames[index]));
                    shareTarget.setResolveInfo(ShareDispatcher.resolveActivity(pm, intent));
                    items.add(shareTarget);
                }

                if (!ProcessNameResolver.isFlagEnabled()
                        && PackageUtils.isDualAvailable("com.tencent.mm")) {
                    ShareTarget shareTarget = new ShareTarget( getLabel(packageNames[index], false), normalIcons[index], false, "com.tencent.mm", packageNames[index]);
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.tencent.mm", packageNames[index]));
                    shareTarget.setResolveInfo(ShareDispatcher.resolveActivity(pm, intent));
                    items.add(shareTarget);
                }
            }  else {
                //
                // Other share targets
                //
                Intent intent = new Intent();
                intent.setPackage(packageNames[index]);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");

                ResolveInfo resolveInfo = ShareDispatcher.findResolveInfoForPackage(pm, intent);

                // The original target is added first, so it precedes the dual target of the same
                // package.
                if ( PackageUtils.isOriginalAvailable(packageNames[index])){
                    ShareTarget shareTarget = new ShareTarget(getLabel(packageNames[index], true),selectedIcons[index],true, packageNames[index]);
                    shareTarget.setResolveInfo(resolveInfo);
                    items.add(shareTarget);
                }

                if (!ProcessNameResolver.isFlagEnabled()
                        && PackageUtils.isDualAvailable(packageNames[index])) {
                    ShareTarget shareTarget = new ShareTarget(getLabel(packageNames[index],false),normalIcons[index],false, packageNames[index]);
                    shareTarget.setResolveInfo(resolveInfo);
                    items.add(shareTarget);
                }
            }
        }

        // keep at most six app targets
        if(items.size() > 6) {
            // subList is a view onto the backing list, and the adds below write through it. With 8
            // app targets, the first 6 are kept and favorite and save follow them, giving 8 items.
            items = items.subList(0,6);
        }

        ShareTarget favorite = new ShareTarget("FAVORITE", R.drawable.ic_favorite, true, "FAVORITE");
        favorite.setMode(0);
        items.add(favorite);


        ShareTarget save = new ShareTarget("SAVE",R.drawable.ic_share_to_save,true,"SAVE");
        save.setMode(1);
        items.add(save);
        return items;
    }

    private  String getLabel(String packageName, boolean isSelected) {
        int index = packageNames.indexOf(packageName);
        if( index < 0 ) {
            return null;
        }
        // labels holds two entries per package: the even index for original and the odd index for
        // dual. A package at index 1 gets labels[2] or labels[3]. An unknown package gets null.
        return (isSelected ? labels[index * 2] : labels[index*2+1]);

    }
}
