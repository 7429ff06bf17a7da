/*
 * Runs the background work for the share dialog through a LoaderManager and reports back to the
 * attached ShareEmojiContract.Callback. loadTargets runs ShareTargetLoader under id 4114 and
 * passes the list to showShareTargets. loadResolvers runs ShareTargetsLoader under id 4115: one
 * result is shared directly, several open a type 1 chooser, and none finishes the view.
 * shareWithApp builds the explicit send intent and hands it to onShareComplete. release must be
 * called when the view goes away; it destroys both loaders and detaches the view.
 */
package com.zenralix.sticker.ui.share.shareemoji;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.zenralix.sticker.BasePresenter;
import com.zenralix.sticker.ShareDispatcher;
import com.zenralix.sticker.ShareTarget;
import com.zenralix.sticker.utility.CompatUtils;

import java.io.File;
import java.util.List;

class ShareEmojiPresenter extends BasePresenter<ShareEmojiContract.Callback> implements LoaderManager.LoaderCallbacks<List<ShareTarget>> {
    private Context appContext;

    ShareEmojiPresenter(Context context, LoaderManager loaderManager, ShareEmojiContract.Callback callback) {
        appContext = CompatUtils.getAppContext(context);
        super.loaderManager = CompatUtils.getLoaderManager(loaderManager);
        attachView(callback);
    }

    @Override
    public Loader<List<ShareTarget>> onCreateLoader(int id, Bundle args) {
        // Only id 4114 reaches these callbacks, because id 4115 is started with its own callback
        // object.
        return new ShareTargetLoader(appContext);
    }

    @Override
    public void onLoadFinished(Loader<List<ShareTarget>> loader, List<ShareTarget> targets) {
        // The loader manager delivers this on the main thread, so the view can touch its dialog
        // directly.
        view.showShareTargets(targets);
    }

    @Override
    public void onLoaderReset(Loader<List<ShareTarget>> loader) {

    }

    public void loadTargets() {
        // initLoader reuses an existing 4114 loader, and forceLoad starts a fresh load either way,
        // so each new dialog gets a current list.
        loaderManager.initLoader(4114, null, this).forceLoad();
    }

    public void release() {
        loaderManager.destroyLoader(4114);
        loaderManager.destroyLoader(4115);
        appContext = null;
        detachView();
    }

    /**
     * The callbacks capture the arguments of the call that created loader 4115. When that loader
     * already exists, it is destroyed and created again with these arguments.
     */
    public void loadResolvers(final File file, final ResolveInfo info, final String emoticonPath) {
        Loader loader = loaderManager.getLoader(4115);
        if (loader == null) {
            loaderManager.initLoader(4115, null, new LoaderManager.LoaderCallbacks<List<ResolveInfo>>() {
                @Override
                public Loader<List<ResolveInfo>> onCreateLoader(int id, Bundle args) {
                    return new ShareTargetsLoader(appContext, file, info, emoticonPath);
                }

                @Override
                public void onLoadFinished(Loader<List<ResolveInfo>> loader, List<ResolveInfo> data) {
                    // One activity is shared straight away; several open a type 1 chooser handled
                    // by copyAndShareListener; a null or empty list finishes the view.
                    if (data != null && data.size() > 0) {
                        if (data.size() == 1) {
                            shareWithApp(data.get(0), file);
                        } else {
                            view.showAppChooser(data, 1);
                        }
                    } else {
                        ShareEmojiPresenter.this.view.finish();
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<ResolveInfo>> loader) {

                }
            }).forceLoad();
        } else {
            // After destroyLoader, getLoader returns null, so the recursive call takes the first
            // branch and recurses only once.
            loaderManager.destroyLoader(4115);
            loadResolvers(file, info, emoticonPath);
        }
    }

    public void shareWithApp(ResolveInfo info, File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setType("image/*");
        intent.setPackage(info.activityInfo.packageName);
        // targetActivity is set when the entry is an activity-alias; the component then names the
        // real activity, and otherwise the entry's own name.
        String name = TextUtils.isEmpty(info.activityInfo.targetActivity) ? info.activityInfo.name :
                info.activityInfo.targetActivity;
        intent.setComponent(new ComponentName(info.activityInfo.packageName, name));
        ShareDispatcher.fixStreamUri(intent);
        // The view starts the actual share in onShareComplete; this method only builds the intent.
        view.onShareComplete(info, intent);
    }
}
