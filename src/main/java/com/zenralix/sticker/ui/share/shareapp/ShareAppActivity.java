/*
 * Shows a dialog listing apps that can take the sticker image and sends the share when one is
 * picked, working with ShareAppPresenter through the ShareContract view. Showing the dialog starts
 * the presenter's first load, whose result fills the list in direct mode. Picking an entry of this
 * app instead starts a second load, which shares at once on a single match or refills the list in
 * chooser mode. shareHandled records whether a share went out, and the dialog's dismiss listener
 * reports a no-share when it did not and then finishes the activity.
 */
package com.zenralix.sticker.ui.share.shareapp;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ShareAppAdapter;
import com.zenralix.sticker.ShareDispatcher;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.TencentShare;
import com.zenralix.sticker.thirdparty.share.wechat.WXShareManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareAppActivity extends AppCompatActivity
        implements ShareContract.ShareTargetView {
    /**
     * Reset to false for each new dialog and each list refresh, set true when a share is started,
     * and read by the dismiss listener to decide whether to report no share.
     */
    private boolean shareHandled;
    private ShareAppPresenter shareTargetPresenter;
    private AlertDialog shareDialog;
    private ShareAppAdapter shareAdapter;
    private TextView titleView;
    /**
     * Direct mode: the dialog and activity close only when shareToTarget reports the pick handled,
     * so a pick that starts the second load keeps the dialog open.
     */
    private ShareAppAdapter.OnItemClickListener directClickListener = new ShareAppAdapter
            .OnItemClickListener() {
        @Override
        public void onItemClick(View view, ResolveInfo resolveInfo) {
            if (shareToTarget(resolveInfo)) {
                shareDialog.dismiss();
                finish();
            }
        }
    };
    /**
     * Chooser mode: builds the send intent for the picked activity and hands it to onShareResult,
     * which starts it.
     */
    private ShareAppAdapter.OnItemClickListener chooserClickListener = new ShareAppAdapter
            .OnItemClickListener() {
        @Override
        public void onItemClick(View view, ResolveInfo resolveInfo) {
            String shareApp = resolveInfo.activityInfo.packageName;
            Intent intent = createShareIntent();
            intent.setPackage(shareApp);
            intent.setComponent(
                    new ComponentName(shareApp, resolveInfo.activityInfo.name));
            ShareDispatcher.adjustIntentForTarget(intent, resolveInfo);
            onShareResult(resolveInfo, intent);
            shareDialog.dismiss();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as both the context and the view attached to the presenter.
        shareTargetPresenter = new ShareAppPresenter(this, getPackageManager(), getSupportLoaderManager(), this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys both loaders and detaches this view before the presenter reference is dropped.
        shareTargetPresenter.release();
        shareTargetPresenter = null;
    }

    /**
     * A null intent ends the activity with no dialog. Each new intent builds a fresh dialog in
     * place of the one showing, whose dismiss listener is cleared so the activity stays.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            if (shareDialog != null) {
                shareDialog.setOnDismissListener(null);
                shareDialog.dismiss();
            }
            shareDialog = showShareDialog();
        } else {
            finish();
        }
    }

    /**
     * Each call builds a new adapter, which discards any list from an earlier dialog. Loading
     * starts only after show, because showTargets finishes the activity when no dialog is showing.
     */
    public AlertDialog showShareDialog() {
        shareHandled = false;
        PackageManager packageManager = getPackageManager();

        LayoutInflater inflater = LayoutInflater.from(this);
        shareAdapter = new ShareAppAdapter(this, packageManager);
        shareAdapter.setOnItemClickListener(directClickListener);

        View shareDialogContentView = inflater.inflate(R.layout.layout_share_dialog, null);
        titleView = (TextView) shareDialogContentView.findViewById(R.id.share_title);
        RecyclerView shareAppList = (RecyclerView) shareDialogContentView
                .findViewById(R.id.share_list);
        shareAppList.setLayoutManager(new LinearLayoutManager(this));
        shareAppList.setAdapter(shareAdapter);
        shareAppList.setHasFixedSize(true);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(shareDialogContentView);
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!shareHandled) {
                    StatsReporter.reportShareNoShare("share_source_app");
                }
                finish();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        shareTargetPresenter.startLoading();
        return dialog;
    }

    /**
     * Returns true when the pick is fully handled and the dialog can close; a null sticker file
     * returns false and sends nothing. The picked activity name is looked up in
     * share_putative_activity_array, and any index outside 0 to 2, including -1 for names not in
     * the array, takes the default branch.
     */
    private boolean shareToTarget(ResolveInfo targetInfo) {
        boolean closeDialog = false;
        File stickerFile = ShareDispatcher.getStickerFile();
        if (stickerFile != null) {
            String imageTitle = getString(R.string.app_name);
            String imageDescription = getString(R.string.sticker_share_description);
            String sourceInfoStr = getString(R.string.sticker_share_source_info);
            String packageName = targetInfo.activityInfo.packageName;
            String[] putativeShareArray = getResources()
                    .getStringArray(R.array.share_putative_activity_array);
            List<String> putativeShareAppList = new ArrayList<>();
            for (String activity : putativeShareArray) {
                putativeShareAppList.add(activity);
            }
            int targetActivityIndex = putativeShareAppList.indexOf(targetInfo.activityInfo.name);
            // Only activities found in the array are reported and marked handled here; the others
            // are reported in launchTarget.
            if (targetActivityIndex >= 0) {
                StatsReporter.reportShareClickApp(packageName,
                        "destination_original");
                shareHandled = true;
            }
            // indices 0-2 of the array are shared through the third-party SDKs
            switch (targetActivityIndex) {
                case 0:
                    WXShareManager.createInstance()
                            .shareWebpage(ShareDispatcher.getThumbFile(),
                                    SendMessageToWX.Req.WXSceneSession,
                                    imageTitle, imageDescription, sourceInfoStr);
                    break;
                case 1:
                    WXShareManager.createInstance()
                            .shareWebpage(ShareDispatcher.getThumbFile(),
                                    SendMessageToWX.Req.WXSceneTimeline,
                                    imageTitle, imageDescription, sourceInfoStr);
                    break;
                case 2:
                    TencentShare.getInstance()
                            .shareNews(this,
                                    imageTitle, imageDescription,
                                    ShareDispatcher.getThumbFile().getAbsolutePath());
                    break;
                default:
                    // An entry of this app stands for further targets that ResolveInfoLoader will
                    // list, so the method returns false and the dialog stays open for the second
                    // list.
                    if (DAApp.getInstance().getPackageName().equals(packageName)) {
                        shareTargetPresenter
                                .startTargetLoading(stickerFile, targetInfo);
                        return closeDialog;
                    }
                    launchTarget(packageName, targetInfo);
                    break;
            }
            closeDialog = true;
        }
        return closeDialog;
    }

    private void launchTarget(String targetPackage, ResolveInfo targetInfo) {
        // Marked handled before starting, so even when no activity is found the dismiss path
        // reports no no-share; the failure is only printed.
        shareHandled = true;
        StatsReporter.reportShareClickApp(targetPackage,
                "destination_original");
        Intent intent = createShareIntent();
        intent.setPackage(targetPackage);
        intent.setComponent(
                new ComponentName(targetPackage, targetInfo.activityInfo.name));
        ShareDispatcher.adjustIntentForTarget(intent, targetInfo);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * EXTRA_TEXT joins the description and source info, without the app name that the presenter's
     * intent puts in front.
     */
    private Intent createShareIntent() {
        File stickerFile = ShareDispatcher.getStickerFile();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(stickerFile));
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.sticker_share_description) + getString(
                        R.string.sticker_share_source_info));
        return intent;
    }

    @Override
    public void onShareResult(ResolveInfo targetInfo, Intent intent) {
        shareHandled = ShareDispatcher.startMiddlewareShare(this, intent, targetInfo);
        if (shareHandled) {
            StatsReporter.reportShareClickApp(intent.getPackage(),
                    "destination_dual");
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        finish();
    }

    @Override
    public void showTargets(List<ResolveInfo> targets, int mode) {
        if (null == targets) {
            Toast.makeText(this, R.string.share_cannot_open_app, Toast.LENGTH_SHORT).show();
        }
        shareHandled = false;
        if (shareDialog == null || !shareDialog.isShowing()) {
            finish();
        } else {
            if (shareAdapter != null && targets != null && targets.size() > 0) {
                shareAdapter.setApps(targets);
                switch (mode) {
                    case 0:
                        shareAdapter.setOnItemClickListener(directClickListener);
                        break;
                    case 1:
                        shareAdapter.setOnItemClickListener(chooserClickListener);
                        break;
                }
            }
        }
    }

    @Override
    public void showTitle(String title) {
        if (null != titleView) {
            titleView.setText(title);
        }
    }

    /**
     * Every finish, including the ones the presenter calls through the view interface, runs with
     * no exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
