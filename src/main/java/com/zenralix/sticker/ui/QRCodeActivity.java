/*
 * Shows a QR code page. The code image is scaled to fit the screen, a fixed text is copied to the
 * clipboard when the page opens, and a tip dialog appears immediately. Page views, button taps and
 * each dialog choice are reported only when the source extra names one of two tracked entry
 * points. Both the page button and the dialog's negative button call openWeChat. That method
 * resolves the launcher activity of a hard-coded package and starts it, or shows a toast when it
 * cannot be started.
 */
package com.zenralix.sticker.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenralix.sticker.R;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.base.LBEActivity;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.ViewUtils;
import com.zenralix.sticker.widgets.LbeTipDialog;

/**
 * 微信二维码的显示界面
 */
public class QRCodeActivity extends LBEActivity implements View.OnClickListener {
    //用来标记从哪个入口统计
    private String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ImageView qrCodeView = (ImageView) findViewById(R.id.iv_qr_code);
        Button copyQrCodeButton = (Button) findViewById(R.id.btn_copy_qrcode);
        // Sizing waits for the first pre-draw, when the image has measured bounds.
        fitQrCodeToScreen(qrCodeView, copyQrCodeButton, dm);

        //获取跳转到当前界面的渠道
        source = getIntent().getStringExtra("source");

        //统计显示次数
        if (isTrackedSource(source)) {
            StatsReporter.reportSourceShown(source);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        setActionBarTitle(getString(R.string.title_qrcode_page));
        copyQrCodeButton.setOnClickListener(this);

        // The clipboard is overwritten every time the page is created, before the user taps
        // anything.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, getString(R.string.qrcode_clipboard_doc)));

        showTipDialog();
    }

    private void fitQrCodeToScreen(final ImageView qrCodeView, final Button copyButton, final DisplayMetrics dm) {
        ViewUtils.runOnPreDraw(qrCodeView, new Runnable() {
            @Override
            public void run() {
                //获取屏幕高度
                int screenHeight = dm.heightPixels;

                int statusHeight = ViewUtils.getStatusBarHeight(QRCodeActivity.this);
                // The available height is the screen height minus the status bar and two 48 dp
                // bands.
                int maxQrCodeHeight = screenHeight - DensityUtils.dpToPx(QRCodeActivity.this, 48) - statusHeight
                        - DensityUtils.dpToPx(QRCodeActivity.this, 48);

                Rect frame = new Rect();
                ViewUtils.getScreenBounds(qrCodeView, frame);

                int qrCodePixelHeight = frame.bottom - frame.top;
                int qrCodePixelWidth = frame.right - frame.left;

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) qrCodeView.getLayoutParams();
                // Without LinearLayout params the image keeps its size.
                if (params == null) {
                    return;
                }

                maxQrCodeHeight = maxQrCodeHeight - params.topMargin;
                // An image that is already shorter than the remaining space is left unchanged.
                if (qrCodePixelHeight < maxQrCodeHeight) {
                    return;
                }

                // Otherwise the height loses another 10 dp and the width is scaled to keep the
                // aspect ratio. Example at density 3.0: a 900×900 px image with 800 px available
                // becomes 770×770.
                maxQrCodeHeight -= DensityUtils.dpToPx(QRCodeActivity.this, 5) * 2;
                int maxQrCodeWidth = maxQrCodeHeight * qrCodePixelWidth / qrCodePixelHeight;

                params.width = maxQrCodeWidth;
                params.height = maxQrCodeHeight;

                qrCodeView.setLayoutParams(params);
                LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) copyButton.getLayoutParams();
                if (buttonParams == null) {
                    return;
                }

                // The button takes the new width so that it lines up with the image.
                buttonParams.width = maxQrCodeWidth;
                copyButton.setLayoutParams(buttonParams);
            }
        });
    }

    /**
     * Only the two listed source values are tracked; null or any other value turns reporting off.
     */
    private boolean isTrackedSource(String source) {
        return source != null
                && (TextUtils.equals(source, "source_my_settings")
                || TextUtils.equals(source, "source_banner"));
    }

    @Override
    public void onClick(View v) {
        // Only Button views react to clicks, and the page button is the only view given this
        // listener.
        if (v instanceof Button) {
            if (isTrackedSource(source)) {
                StatsReporter.reportSourceClicked(source);
            }
            openWeChat();
        }
    }

    private void showTipDialog() {
        (new LbeTipDialog(this))
                .setTitle(getString(R.string.qrcode_dialog_title))
                .setContent(getString(R.string.qrcode_dialog_content))
                .setNegativeText(getString(R.string.common_iknow_btn))
                .setPositiveText(getString(R.string.title_main_recommend))
                .setOnDialogClickListener(new LbeTipDialog.OnDialogClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog) {
                        if (isTrackedSource(source)) {
                            StatsReporter.reportDialogPositive(source);
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog) {
                        if (isTrackedSource(source)) {
                            StatsReporter.reportDialogNegative(source);
                        }
                        dialog.dismiss();
                        openWeChat();
                    }

                    @Override
                    public boolean onKey2(DialogInterface dialog, KeyEvent keyEvent) {
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() ==
                                KeyEvent.ACTION_DOWN) {
                            if (isTrackedSource(source)) {
                                StatsReporter.reportDialogBack(source);
                            }
                        }
                        return false;
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void openWeChat() {
        final String weChatPkg = "com.tencent.mm";
        try {
            Intent intent = new Intent();
            intent.setPackage(weChatPkg);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The launcher activity is looked up first, and an alias's targetActivity is preferred
            // over its own name.
            ResolveInfo resolveInfo = resolveLauncher(getPackageManager(), intent);

            String launcherActivityName = null;
            if (resolveInfo != null) {
                if (TextUtils.isEmpty(resolveInfo.activityInfo.targetActivity)) {
                    launcherActivityName = resolveInfo.activityInfo.name;
                } else {
                    launcherActivityName = resolveInfo.activityInfo.targetActivity;
                }
            }
            intent = new Intent();
            if (launcherActivityName != null) {
                intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, launcherActivityName));
            } else {
                // When nothing resolves, a fixed component inside the package is tried. If that
                // component does not exist, startActivity throws and the toast is shown.
                intent.setComponent(new ComponentName(weChatPkg, "com.tencent.mm.ui.LauncherUI"));
            }
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK starts the other app's activity in its own task rather than on top of this
            // page.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.qrcode_no_wechat_tip, Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, R.string.qrcode_no_wechat_tip, Toast.LENGTH_LONG).show();
        }
    }

    private ResolveInfo resolveLauncher(PackageManager pm, Intent intent) {
        ResolveInfo ri = null;
        try {
            // Any exception from the package manager is treated as no match, so the method returns
            // null.
            ri = pm.resolveActivity(intent, 0);
        } catch (Exception e) {
        }
        return ri;
    }

}
