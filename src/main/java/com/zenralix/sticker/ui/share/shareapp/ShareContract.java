/*
 * What the presenter calls on the activity: show targets or a title, send a built share intent, or
 * close.
 */
package com.zenralix.sticker.ui.share.shareapp;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

class ShareContract {
    interface ShareTargetView {
        void showTargets(List<ResolveInfo> targets, int mode);

        void onShareResult(ResolveInfo resolveInfo, Intent intent);

        void showTitle(String title);

        void finish();
    }
}
