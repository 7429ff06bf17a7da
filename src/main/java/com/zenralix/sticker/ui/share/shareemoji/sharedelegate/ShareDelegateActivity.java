/*
 * A screen that sets no layout. It reads an emoticon list and a target component from its starting
 * intent and hands the first emoticon to ShareDelegatePresenter. With "is_original" set, it shares
 * straight to the component's package; otherwise it looks for a dual variant of the app owning the
 * class. The presenter answers through the Callbacks methods: shareDual or shareOriginal start the
 * share and report stats, and openShareEmoji opens the full share screen when nothing resolves.
 * finish suppresses the transition animation.
 */
package com.zenralix.sticker.ui.share.shareemoji.sharedelegate;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ShareDispatcher;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.TencentShare;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.thirdparty.share.wechat.WXShareManager;
import com.zenralix.sticker.ui.share.shareemoji.ShareEmojiActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDelegateActivity extends AppCompatActivity implements ShareDelegateContract.Callbacks {

    ArrayList<EmoticonInfo> emoticons;

    private ShareDelegatePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter needs the support LoaderManager, and it must exist before handleIntent
        // calls into it.
        presenter = new ShareDelegatePresenter(this, getSupportLoaderManager(), ShareDelegateActivity.this);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        if(intent == null) {
            finish();
        }

        ComponentName componentName = null;

        boolean isOriginal = false;

        try {
            StatsReporter.reportEvent("event_share_show_emoji");
            // Reads the serialized emoticon list, the target component and the original flag,
            // which defaults to false. Any exception while reading ends the activity.
            emoticons = (ArrayList<EmoticonInfo> )intent.getSerializableExtra( "emoticon_json_list" );
            componentName = intent.getParcelableExtra("component");
            isOriginal = intent.getBooleanExtra("is_original", false);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        // A missing component, package name or class name ends the activity without sharing.
        if(componentName == null || componentName.getPackageName() == null
                || componentName.getClassName() == null) {
            finish();
            return;
        }

        if(isOriginal) {
            // Only the first emoticon is shared, so the list must hold at least one item.
            presenter.shareToComponent(emoticons.get(0), componentName);
        } else {
            presenter.shareEmoticon(emoticons.get(0), componentName.getClassName());
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // release destroys both loaders and detaches this view, so no loader result reaches a
        // destroyed activity through the presenter.
        presenter.release();
        presenter = null;
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations applies to every finish, including those called from
        // the callbacks.
        overridePendingTransition(0, 0);
    }

    @Override
    public void openShareEmoji(ArrayList<EmoticonInfo> emoticons) {
        Intent intent = new Intent();
        intent.setClass(DAApp.getInstance(),ShareEmojiActivity.class);
        intent.putExtra("display_position", 0);
        intent.putExtra("emoticon_json_list", emoticons);
        intent.putExtra("source_id", "source_id_drag");
        startActivity(intent);
        finish();
    }

    @Override
    public void shareDual(ResolveInfo resolveInfo, Intent intent, EmoticonInfo info) {
        // Stats are reported only when the middleware start returns true and the cached file
        // exists; the activity finishes either way.
        if( ShareDispatcher.startMiddlewareShare(this, intent, resolveInfo)
                && new File(ShareDispatcher.getCacheFilePath(info, this)).exists()) {

            StatsReporter.reportShareEmojiClickApp(intent.getPackage(),
                    resolveInfo.activityInfo.name,
                    info.getEmotionId(),
                    info.getThemeId(), info.getTopicId(),
                    "destination_dual",
                    "source_id_drag");
        }
        finish();
    }

    @Override
    public void shareOriginal(ResolveInfo resolveInfo, Intent intent, EmoticonInfo info) {
        StatsReporter.reportShareEmojiClickApp(resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name, info.getEmotionId(), info.getThemeId(), info.getTopicId(),
                "destination_original",
                "source_id_drag");
        // The position of the resolved activity name in this resource array picks the path. Index
        // 0 sends to WXSceneSession, as an emoji for a GIF and as an image otherwise. Index 1
        // shares an image to WXSceneTimeline. Index 2 goes through TencentShare with the file
        // path, or with the url when there is no cached file. Any other activity is started
        // directly.
        String[] weChatActivity = getResources().getStringArray(R.array.wechat_activity_name);
        List<String>  activityList = new ArrayList<>();
        Collections.addAll(activityList, weChatActivity);
        switch (activityList.indexOf(resolveInfo.activityInfo.name)) {
            case 0:
                if (getFileType(info) == 1) {
                    WXShareManager.createInstance().shareEmoji(getEmoticonFile(info));
                } else {
                    WXShareManager.createInstance().shareImage(getEmoticonFile(info), SendMessageToWX.Req.WXSceneSession);
                }
                break;
            case 1:
                WXShareManager.createInstance().shareImage(getEmoticonFile(info),SendMessageToWX.Req.WXSceneTimeline);
                break;
            case 2:

                if( getEmoticonFile( info ) != null ) {
                    TencentShare.getInstance().shareImage(this, getEmoticonFile(info).getAbsolutePath());
                } else {
                    TencentShare.getInstance().shareImageUrl(this,info.getRelUrl() );
                }
                break;
            default:
                // Reuses the loader's intent, resetting action and type and addressing the
                // resolved activity's own name.
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                startActivity(intent);
                break;
        }
    }

    private File getEmoticonFile(EmoticonInfo info){
        // Returns the cached file. If it is not on disk yet, shows the copy prompt and returns
        // null.
        File file = new File( ShareDispatcher.getCacheFilePath(info,this));
        if( !file.exists() ) {
            showToast(getString(R.string.copy_emoticon_prompt));
            file = null;
        }

        return file;
    }

    private void showToast(String text) {
        Toast.makeText(this,text,Toast.LENGTH_SHORT).show();
    }

    // 1 for GIF files, 0 otherwise
    private int getFileType(EmoticonInfo info ){
        // "a/b.gif" gives 1, while "a/b.png" or a null url gives 0; the suffix check is
        // case-sensitive.
        return (info.getRelUrl() != null && info.getRelUrl().endsWith(".gif")?1:0);
    }
}
