/*
 * Finds, off the main thread, the activities that can take a share picked in the dialog. It lets
 * ShareDispatcher adapt the file to the chosen activity, then builds an image ACTION_SEND intent
 * and asks ShareDispatcher.queryActivities for matches, passing the chosen resolver's package
 * name. ShareEmojiPresenter.loadResolvers consumes the resulting list.
 */
package com.zenralix.sticker.ui.share.shareemoji;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.AsyncTaskLoader;

import com.zenralix.sticker.ShareDispatcher;

import java.io.File;
import java.util.List;

class ShareTargetsLoader extends AsyncTaskLoader<List<ResolveInfo>> {
    private ResolveInfo resolveInfo;
    private File file;
    private Context context;
    private String emoticonPath;

    ShareTargetsLoader(Context context, File file, ResolveInfo resolveInfo, String emoticonPath) {
        super(context);
        this.file = file;
        this.resolveInfo = resolveInfo;
        this.context = context;
        this.emoticonPath = emoticonPath;
    }

    @Override
    public List<ResolveInfo> loadInBackground() {
        file = ShareDispatcher.resolveSharedFile(file, emoticonPath, resolveInfo.activityInfo.name);
        String packageName = resolveInfo.activityInfo.packageName;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        // The query uses the context given to the constructor, which the presenter passes as its
        // application context.
        return ShareDispatcher.queryActivities(context.getPackageManager(), intent, packageName);
    }
}
