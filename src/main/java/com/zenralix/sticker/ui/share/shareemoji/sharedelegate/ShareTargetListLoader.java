package com.zenralix.sticker.ui.share.shareemoji.sharedelegate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.zenralix.sticker.ShareDispatcher;
import com.zenralix.sticker.data.model.EmoticonInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class ShareTargetListLoader extends AsyncTaskLoader<List<ResolvedShare>> {

    private Context context;
    private EmoticonInfo emoticon;
    private ComponentName componentName;

    @Override
    public List<ResolvedShare> loadInBackground() {
        return queryShareTargets();
    }

    ShareTargetListLoader(Context context, EmoticonInfo emoticon, ComponentName componentName) {
        super(context);
        this.context = context;
        this.emoticon = emoticon;
        this.componentName = componentName;
    }

    public List<ResolvedShare> queryShareTargets() {
        File sharedFile = new File(ShareDispatcher.getCacheFilePath(emoticon,context));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setPackage(componentName.getPackageName());
        // The stream uri is attached before querying, so every per-target copy below carries it.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharedFile));
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent,0);
        infos = ShareDispatcher.filterResolves(componentName.getPackageName(),infos);

        List<ResolvedShare> items = null;

        if(infos != null && infos.size() > 0) {
            items = new ArrayList<>();
            for(ResolveInfo info : infos) {
                // Each target gets its own copy, so setting its component leaves the base intent
                // and the other targets unchanged.
                Intent targetIntent = new Intent(intent);
                // targetActivity is set for an activity-alias; using it addresses the real
                // activity class.
                String className = (!TextUtils.isEmpty(info.activityInfo.targetActivity))?info.activityInfo.targetActivity:info.activityInfo.name;
                targetIntent.setComponent(new ComponentName(info.activityInfo.packageName,
                        className));
                items.add(new ResolvedShare(targetIntent, info));
            }
        }
        return items;
    }
}
