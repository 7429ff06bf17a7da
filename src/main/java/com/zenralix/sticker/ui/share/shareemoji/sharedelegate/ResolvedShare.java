/*
 * Pairs an explicit share intent with the ResolveInfo of the activity it targets. Both loaders
 * produce it, and the presenter hands it to the view callbacks.
 */
package com.zenralix.sticker.ui.share.shareemoji.sharedelegate;

import android.content.Intent;
import android.content.pm.ResolveInfo;

class ResolvedShare {
    public Intent intent;
    public ResolveInfo resolveInfo;

    ResolvedShare(Intent intent, ResolveInfo resolveInfo) {
        this.intent = intent;
        this.resolveInfo = resolveInfo;
    }
}
