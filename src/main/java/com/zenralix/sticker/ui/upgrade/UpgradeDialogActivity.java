/*
 * Shows the self-update dialog chosen by the update_action extra, using the update info saved in
 * preferences. The activity finishes whenever the dialog is dismissed or the input cannot be used.
 * Both dialogs share one inflated view holding the title, the description and a skip link, and the
 * positive button is recoloured once the dialog shows. A forced upgrade hides the skip link and
 * makes the dialog non-cancelable, raising it to a system-alert window when overlay permission
 * exists. Install proceeds only for a downloaded file whose package name and signatures match the
 * running app.
 */
package com.zenralix.sticker.ui.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenralix.sticker.R;
import com.zenralix.sticker.model.UpdateInfo;
import com.zenralix.sticker.utility.PackageUtils;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.utility.ViewUtils;
import com.zenralix.sticker.widgets.dialog.TipDialog;

import java.util.Arrays;

public class UpgradeDialogActivity extends Activity {

    /**
     * The single dialog this activity shows; the show listener and the skip click listener both
     * reach it through this field.
     */
    private TipDialog dialog;

    /**
     * Ties the activity's life to the dialog: dismissal by a button, by the skip link or by
     * cancelling all end here and close the activity.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // Any exception while parsing the info or building the view closes the activity rather
        // than leaving it up with no dialog.
        try {
            // A missing extra reads as 0, which falls to the default branch and finishes.
            int action = intent.getIntExtra("update_action", 0);
            UpdateInfo updateInfo = UpdateInfo.parseJsonString(PrefsStore.getInstance().getString("self_update_info"));
            if (updateInfo == null) {
                finish();
                return;
            }
            final View dialogView = buildDialogView(updateInfo.getServerInfo());
            // 1: downloaded package ready to install, 2: package still has to be downloaded
            switch (action) {
                case 2:
                    showDownloadDialog(dialogView, updateInfo.getServerInfo());
                    break;
                case 1:
                    showInstallDialog(dialogView, updateInfo.getServerInfo(), updateInfo.getDownloadId());
                    break;
                default:
                    finish();
                    break;
            }
        } catch (Exception ex) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations removes the exit transition.
        overridePendingTransition(0, 0);
    }

    private View buildDialogView(UpdateInfo.ServerInfo serverInfo) {
        View view = LayoutInflater.from(this).inflate(R.layout.view_upgrade_dialog, null);
        TextView desTextView = (TextView) view.findViewById(R.id.tv_upgrade_description);
        // The view with id tv_upgrade_size receives the server title, and tv_upgrade_description
        // receives the description.
        TextView titleTextView = (TextView) view.findViewById(R.id.tv_upgrade_size);
        titleTextView.setText(serverInfo.getTitle());
        desTextView.setText(serverInfo.getDescription());
        return view;
    }

    private void showInstallDialog(View dialogView, UpdateInfo.ServerInfo serverInfo, final long downloadId) {

        TextView skipTextView = (TextView) dialogView.findViewById(R.id.tv_upgrade_skip);
        TipDialog.Builder builder = new TipDialog.Builder(this)
                .setIcon(R.drawable.upgrade_install_banner)
                .setView(dialogView)
                .setPositiveButton(R.string.button_install_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download is looked up again when the button is pressed. Install is
                        // skipped if the download is unknown or the signature check fails, and the
                        // dialog is dismissed in every case, which finishes the activity.
                        UpdateInfo.DownloadInfo infoDownload = UpdateDownloader.queryDownloadInfo(UpgradeDialogActivity.this, downloadId);
                        if (infoDownload != null && hasMatchingSignature(infoDownload.getFilePath())) {
                            ViewUtils.installApk(UpgradeDialogActivity.this, infoDownload.getFilePath());
                        }
                        dialog.dismiss();
                    }
                });

        // When forced, the skip link is hidden and back or outside touches cannot cancel, so the
        // positive button is the way out of the dialog.
        if (serverInfo.isForceUpgrade()) {
            skipTextView.setVisibility(View.GONE);
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            setDialogWindowType(dialog);
        } else {
            // When not forced, the skip link is underlined and wired to clickListener.
            dialog = builder.setNegativeButton("", null).create();
            skipTextView.getPaint().setFlags(skipTextView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            skipTextView.setOnClickListener(clickListener);
        }

        // The positive button's text colour is applied only once the dialog is showing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                UpgradeDialogActivity.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(getResources().getColor(R.color.theme_tab_selected));
            }
        });
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    private void showDownloadDialog(View dialogView, UpdateInfo.ServerInfo serverInfo) {
        TextView skipTextView = (TextView) dialogView.findViewById(R.id.tv_upgrade_skip);
        TipDialog.Builder builder = new TipDialog.Builder(this)
                .setIcon(R.drawable.upgrade_download_banner)
                .setView(dialogView)
                .setPositiveButton(R.string.button_download_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Download starts only if the environment check passes for this size. The
                        // new id is recorded as a mobile download so the service finds it on its
                        // next run.
                        if (UpdateDownloader.checkDownloadEnvironment(UpgradeDialogActivity.this, serverInfo.getDownloadSize(), true)) {
                            long downloadId = UpdateDownloader.enqueueMobileDownload(UpgradeDialogActivity.this, serverInfo);
                            UpdateDownloader.saveDownloadRecord(downloadId, UpdateInfo.DOWNLOAD_TYPE_MOBILE, serverInfo);
                        }
                        dialog.dismiss();
                    }
                });

        if (serverInfo.isForceUpgrade()) {
            skipTextView.setVisibility(View.GONE);
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            setDialogWindowType(dialog);
        } else {
            dialog = builder.setNegativeButton("", null).create();
            skipTextView.getPaint().setFlags(skipTextView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            skipTextView.setOnClickListener(clickListener);
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                UpgradeDialogActivity.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(getResources().getColor(R.color.theme_tab_selected));
            }
        });
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Returns false for an unreadable archive, missing signatures or an unknown installed package.
     * Otherwise it needs the same package name and signature arrays that are equal element by
     * element, in the same order.
     */
    private boolean hasMatchingSignature(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || installed.signatures == null) {
                return false;
            }
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void setDialogWindowType(TipDialog dialog) {
        // Without overlay permission the dialog keeps its normal window type.
        if (PackageUtils.hasOverlayPermission(this)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }

    /**
     * Skip turns off update notification through saveNotifyUpdate(false) before dismissing, which
     * also finishes the activity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UpdateDownloader.saveNotifyUpdate(false);
            dialog.dismiss();
        }
    };
}
