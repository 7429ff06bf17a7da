/*
 * Feeds ShareAppActivity its share targets through two loaders under fixed ids. Id 4113 loads the
 * general list with ShareActivityLoader and reports it in mode 0. Id 4114 uses ResolveInfoLoader
 * to load the targets behind one picked entry of this app: it shares at once on exactly one
 * result, lists several in mode 1 with a title, and finishes the view on none. release destroys
 * both loaders and drops the context and view, so no load may be started after it.
 */
package com.zenralix.sticker.ui.share.shareapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.zenralix.sticker.BasePresenter;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ShareDispatcher;
import com.zenralix.sticker.utility.CompatUtils;

import java.io.File;
import java.util.List;

class ShareAppPresenter extends BasePresenter<ShareContract.ShareTargetView>
        implements LoaderManager.LoaderCallbacks<List<ResolveInfo>> {
    private Intent shareIntent;
    private Context context;
    private PackageManager packageManager;

    ShareAppPresenter(Context context, PackageManager packageManager, LoaderManager loaderManager,
                      ShareContract.ShareTargetView shareTargetView) {
        // loaderManager and view come from BasePresenter; attachView must run before any load,
        // because the callbacks report through view.
        this.context = CompatUtils.requireNonNull(context);
        this.packageManager = CompatUtils.requireNonNull(packageManager);
        this.loaderManager = CompatUtils.requireNonNull(loaderManager);
        attachView(shareTargetView);
        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
    }

    @Override
    public Loader<List<ResolveInfo>> onCreateLoader(int id, Bundle loaderArgs) {
        return new ShareActivityLoader(context, packageManager, shareIntent);
    }

    @Override
    public void onLoadFinished(Loader<List<ResolveInfo>> loader, List<ResolveInfo> data) {
        view.showTargets(data, 0);
    }

    @Override
    public void onLoaderReset(Loader<List<ResolveInfo>> loader) {

    }

    public void startLoading() {
        // initLoader reuses a loader that already exists under 4113, and forceLoad then starts the
        // work, because neither loader here overrides onStartLoading to start on its own.
        loaderManager.initLoader(4113, null, this).forceLoad();
    }

    public void release() {
        loaderManager.destroyLoader(4113);
        loaderManager.destroyLoader(4114);
        context = null;
        detachView();
    }

    public void startTargetLoading(final File stickerFile, final ResolveInfo resolveInfo) {
        Loader<List<ResolveInfo>> shareTargetsLoader = loaderManager
                .getLoader(4114);
        // The loader and its callbacks are built with this call's file and ResolveInfo. A loader
        // left from an earlier call is destroyed and built again.
        if (null == shareTargetsLoader) {
            loaderManager.initLoader(4114,
                    null,
                    new LoaderManager.LoaderCallbacks<List<ResolveInfo>>() {
                        @Override public Loader<List<ResolveInfo>> onCreateLoader(int id, Bundle loaderArgs) {
                            return new ResolveInfoLoader(context, stickerFile, resolveInfo);
                        }

                        @Override
                        public void onLoadFinished(Loader<List<ResolveInfo>> loader,
                                      List<ResolveInfo> data) {
                            if (null != data && data.size() > 0) {
                                if (data.size() == 1) {
                                    shareToTarget(data.get(0), stickerFile);
                                } else {
                                    // Title example: the tip string, a colon, then the label of
                                    // the picked entry.
                                    view.showTitle(context.getString(
                                            R.string.share_to_item_tip) + ":" + resolveInfo
                                            .loadLabel(context.getPackageManager()));
                                    view.showTargets(data, 1);
                                }
                            } else {
                                view.finish();
                            }
                        }

                        @Override public void onLoaderReset(Loader<List<ResolveInfo>> loader) {

                        }
                    }).forceLoad();
        } else {
            loaderManager.destroyLoader(4114);
            startTargetLoading(stickerFile, resolveInfo);
        }
    }

    /**
     * Targets the entry's targetActivity when one is set, otherwise its own activity name, and
     * puts the app name, description and source info together in EXTRA_TEXT. The finished intent
     * goes to the view's onShareResult, which starts it.
     */
    private void shareToTarget(ResolveInfo resolveInfo, File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setType("image/*");
        String className;
        if (TextUtils.isEmpty(resolveInfo.activityInfo.targetActivity)) {
            className = resolveInfo.activityInfo.name;
        } else {
            className = resolveInfo.activityInfo.targetActivity;
        }
        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, className));
        intent.setPackage(resolveInfo.activityInfo.packageName);
        ShareDispatcher.fixStreamUri(intent);
        intent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.app_name) + context
                        .getString(R.string.sticker_share_description) + context
                        .getString(R.string.sticker_share_source_info));
        ShareDispatcher.adjustIntentForTarget(intent, resolveInfo);
        view.onShareResult(resolveInfo, intent);
    }
}
