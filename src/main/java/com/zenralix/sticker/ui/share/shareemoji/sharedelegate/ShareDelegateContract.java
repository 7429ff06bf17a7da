/*
 * Declares the three calls ShareDelegatePresenter makes back into its view once a loader finishes:
 * open the share screen, or share through a dual or original target.
 */
package com.zenralix.sticker.ui.share.shareemoji.sharedelegate;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zenralix.sticker.data.model.EmoticonInfo;

import java.util.ArrayList;

class ShareDelegateContract {
    interface Callbacks {
        void openShareEmoji(ArrayList<EmoticonInfo> emoticons);
        void shareDual(ResolveInfo resolveInfo, Intent intent, EmoticonInfo info);
        void shareOriginal(ResolveInfo resolveInfo, Intent intent, EmoticonInfo info);
    }
}
