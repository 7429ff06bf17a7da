package com.zenralix.sticker.ui.share.shareapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.zenralix.sticker.ShareConfig;
import com.zenralix.sticker.ShareDispatcher;

import java.io.File;
import java.util.List;

class ResolveInfoLoader extends android.support.v4.content.AsyncTaskLoader<List<ResolveInfo>> {
    private Context context;
    private File file;
    private ResolveInfo resolveInfo;

    ResolveInfoLoader(Context context, File file, ResolveInfo resolveInfo) {
        super(context);
        this.file = file;
        this.resolveInfo = resolveInfo;
        this.context = context;
    }

    public List<ResolveInfo> loadFileTargets() {
        return queryTargets(file, resolveInfo);
    }

    private List<ResolveInfo> queryTargets(File file, ResolveInfo resolveInfo) {
        String resolveName = resolveInfo.activityInfo.name;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setType("image/*");
        List<ResolveInfo> apps = null;
        // Example: a name made of the prefix followed by abc passes abc as the filter.
        if (resolveName.startsWith(ShareConfig.getShareKeyPrefix())) {
            PackageManager packageManager = context.getPackageManager();
            if (TextUtils.equals(resolveName, ShareConfig.getShareRemainKey())) {
                apps = ShareDispatcher.queryActivities(packageManager, intent, "");
            } else {
                apps = ShareDispatcher.queryActivities(
                        packageManager, intent,
                        resolveName.substring(ShareConfig.getShareKeyPrefix().length()));
            }
        }

        return apps;
    }

    @Override
    public List<ResolveInfo> loadInBackground() {
        return loadFileTargets();
    }
}
