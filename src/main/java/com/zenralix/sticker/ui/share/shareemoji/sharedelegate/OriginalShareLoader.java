/*
 * On a background thread, finds the installed package whose name prefixes a given activity class
 * name. If that package's dual variant is available, it builds an explicit ACTION_SEND intent that
 * streams the emoticon's cached file to the first activity found for it. The result pairs that
 * intent with its ResolveInfo. A null result means no matching package, no dual variant or no
 * resolving activity, and ShareDelegatePresenter answers it by opening the share screen.
 */
package com.zenralix.sticker.ui.share.shareemoji.sharedelegate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.ShareDispatcher;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.utility.PackageUtils;

import java.io.File;
import java.util.List;

class OriginalShareLoader extends AsyncTaskLoader<ResolvedShare> {
    private Context context;
    private EmoticonInfo emoticon;
    private String componentClassName;
    OriginalShareLoader(Context context, EmoticonInfo emoticon,String componentClassName) {
        super(context);
        this.context = context;
        this.emoticon = emoticon;
        this.componentClassName = componentClassName;
    }

    @Override
    public ResolvedShare loadInBackground() {
        return findShareTarget();
    }

    public ResolvedShare findShareTarget(){
        List<PackageInfo> packages ;
        // Flags 0 asks for no extra package details; only package names are compared.
        packages = DAApp.getInstance().getPackageManager()
                .getInstalledPackages(0);
        ResolvedShare target = null;
        for(PackageInfo packageInfo : packages){
            // A class name starts with its package, so "com.tencent.mm.ui.X" matches package
            // "com.tencent.mm". The first match in install order wins.
            if (this.componentClassName.startsWith(packageInfo.packageName)) {
                if (PackageUtils.isDualAvailable(packageInfo.packageName)) {
                    File sharedFile = new File(ShareDispatcher.getCacheFilePath(emoticon, context));
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.setPackage(packageInfo.packageName);

                    List<ResolveInfo> resolveInfos = ShareDispatcher.queryActivities(context.getPackageManager(), intent, packageInfo.packageName);
                    if (resolveInfos != null && resolveInfos.size() > 0) {
                        String activityName = resolveInfos.get(0).activityInfo.name;
                        // ShareDispatcher picks the file to stream from the cached file, the
                        // emoticon's url and the target activity name.
                        sharedFile = ShareDispatcher.resolveSharedFile(sharedFile, emoticon.getRelUrl(), activityName);
                        ResolveInfo info = resolveInfos.get(0);

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharedFile));
                        shareIntent.setType("image/*");
                        shareIntent.setPackage(info.activityInfo.packageName);
                        // targetActivity is set when the activity is an activity-alias; using it
                        // addresses the real activity class.
                        String className = (!TextUtils.isEmpty(info.activityInfo.targetActivity))?info.activityInfo.targetActivity:info.activityInfo.name;
                        shareIntent.setComponent(new ComponentName(info.activityInfo.packageName, className));
                        ShareDispatcher.fixStreamUri(shareIntent);
                        target = new ResolvedShare(shareIntent,resolveInfos.get(0));
                    }
                }
                // Stops at the first prefix match whether or not an intent was built, so later
                // packages are never tried.
                break;
            }
        }

        return target;
    }
}
