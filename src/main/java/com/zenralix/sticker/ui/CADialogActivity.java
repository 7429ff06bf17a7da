/*
 * Shows a tip dialog that cannot be cancelled and ends the whole process when it closes. The
 * positive button opens the home screen, and the negative one starts uninstalling this package.
 * Both buttons dismiss the dialog, which fires dismissListener. That listener finishes the
 * activity, calls stopAll on the plugin service client and then kills the process, so no code in
 * this process runs after a dismiss.
 */
package com.zenralix.sticker.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zenralix.multidroid.service.PluginServiceClient;
import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.R;
import com.zenralix.sticker.utility.ViewUtils;
import com.zenralix.sticker.widgets.LbeTipDialog;

/**
 * 条件访问时的弹出页面，点击会进入默认桌面。
 */
public class CADialogActivity extends Activity {

    /**
     * Order matters: the activity is finished and plugin services are stopped before killProcess
     * ends everything, and System.exit follows as a second exit path.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
            PluginServiceClient.getInstance(DAApp.getInstance()).stopAll();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showTipDialog();
    }

    public void showTipDialog() {
        new LbeTipDialog(this)
                .setTitle(getString(R.string.title_enable_app))
                .setMessage(getString(R.string.content_enable_app))
                .setPositiveText(getString(R.string.restart_phone))
                .setNegativeText(getString(R.string.cancel))
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setOnDialogClickListener(new LbeTipDialog.OnDialogClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog) {
                        dialog.dismiss();
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.addCategory(Intent.CATEGORY_HOME);
                        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(home);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog) {
                        // The uninstall request is started before dismissing, because the dismiss
                        // kills this process.
                        ViewUtils.uninstallApp(CADialogActivity.this, getPackageName());
                        dialog.dismiss();
                    }

                    @Override
                    public boolean onKey2(DialogInterface dialog, KeyEvent event) {
                        return false;
                    }
                })
                .setOnDismissListener(dismissListener)
                .show();
    }
}
