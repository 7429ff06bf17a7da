/*
 * Declares the calls ShareEmojiPresenter makes back into its view. ShareEmojiActivity implements
 * them, and its inherited Activity.finish already satisfies finish.
 */
package com.zenralix.sticker.ui.share.shareemoji;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zenralix.sticker.ShareTarget;

import java.util.List;

class ShareEmojiContract {

    interface Callback {
        void showShareTargets(List<ShareTarget> shareTargets);

        void showAppChooser(List<ResolveInfo> resolveInfos, int shareType);

        void onShareComplete(ResolveInfo resolveInfo, Intent intent);

        void finish();
    }
}
