/*
 * Runs one of two background lookups and routes the result to the attached view. shareEmoticon
 * uses loader id 4145 with OriginalShareLoader and calls shareDual on a hit. shareToComponent uses
 * id 4146 with ShareTargetListLoader and calls shareOriginal with the first result. When nothing
 * resolves, both fall back to openShareEmoji with a one-item list. release must follow when the
 * view goes away: it destroys both loaders, clears the context and detaches the view.
 */
package com.zenralix.sticker.ui.share.shareemoji.sharedelegate;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.zenralix.sticker.BasePresenter;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.utility.CompatUtils;

import java.util.ArrayList;
import java.util.List;

class ShareDelegatePresenter extends BasePresenter<ShareDelegateContract.Callbacks> {
    private Context context;

    ShareDelegatePresenter(Context context, LoaderManager loaderManager, ShareDelegateContract.Callbacks callbacks) {
        this.context = CompatUtils.checkNotNull(context);
        this.loaderManager = CompatUtils.checkNotNull(loaderManager);
        // After attachView, the loader callbacks below reach the activity through view.
        attachView(callbacks);
    }

    public void shareEmoticon(final EmoticonInfo emotion, final String componentClassName) {

        Loader loader = loaderManager.getLoader(4145);
        if(loader == null) {
            // An AsyncTaskLoader does not load on its own when started, so the chained forceLoad
            // is what runs loadInBackground.
            loaderManager.initLoader(4145, null, new LoaderManager.LoaderCallbacks<ResolvedShare>() {
                @Override
                public Loader<ResolvedShare> onCreateLoader(int id, Bundle args) {
                    return new OriginalShareLoader(context,emotion,componentClassName);
                }

                @Override
                public void onLoadFinished(Loader<ResolvedShare> loader, ResolvedShare data) {
                    // Null covers every failure of OriginalShareLoader, so any miss falls back to
                    // the share screen.
                    if(data != null) {
                        view.shareDual(data.resolveInfo,data.intent,emotion);
                    }else {
                        ArrayList<EmoticonInfo> emoticons = new ArrayList<>();
                        emoticons.add(emotion);
                        view.openShareEmoji(emoticons);
                    }
                }

                @Override
                public void onLoaderReset(Loader<ResolvedShare> loader) {

                }
            }).forceLoad();
        } else {
            // An existing loader holds the emoticon and name it was created with: it is created
            // again with the new arguments.
            loaderManager.destroyLoader(4145);
            // After the destroy the id is free, so this call takes the create branch and the
            // recursion stops after one step.
            shareEmoticon(emotion, componentClassName);
        }
    }

    public void shareToComponent(final EmoticonInfo emotion, final ComponentName componentName) {
        Loader loader = loaderManager.getLoader(4146);

        if(loader == null) {
            loaderManager.initLoader(4146, null, new LoaderManager.LoaderCallbacks<List<ResolvedShare>>() {
                @Override
                public Loader<List<ResolvedShare>> onCreateLoader(int id, Bundle args) {
                    return new ShareTargetListLoader(context, emotion,componentName);
                }

                @Override
                public void onLoadFinished(Loader<List<ResolvedShare>> loader, List<ResolvedShare> data) {
                    // Only the first resolved activity is used, even when the package offers
                    // several.
                    if(data != null && data.size() > 0) {
                        view.shareOriginal(data.get(0).resolveInfo,data.get(0).intent,emotion);
                    }else {
                        ArrayList<EmoticonInfo> emoticons = new ArrayList<>();
                        emoticons.add(emotion);
                        view.openShareEmoji(emoticons);
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<ResolvedShare>> loader) {

                }
            }).forceLoad();
        } else {
            // Recreated with the new emoticon and component, as in shareEmoticon; the recursive
            // call then takes the create branch.
            loaderManager.destroyLoader(4146);
            shareToComponent(emotion, componentName);
        }
    }

    public void release() {
        loaderManager.destroyLoader(4145);
        loaderManager.destroyLoader(4146);
        context = null;
        detachView();
    }
}
