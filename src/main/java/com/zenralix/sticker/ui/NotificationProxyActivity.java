/*
 * Wraps a plugin's notification PendingIntent inside one that opens this activity; the activity
 * fires the wrapped intent once and closes. createProxyIntent stores the wrapped intent under the
 * "pendingintent" extra. onCreate finishes at once if the intent or that extra is missing.
 */
package com.zenralix.sticker.ui;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenralix.sticker.base.LBEActivity;

/**
 * 转发通知中包装的 pendingIntent 的 Activity
 */
public class NotificationProxyActivity extends LBEActivity {

    private PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        } else {
            pendingIntent = intent.getParcelableExtra("pendingintent");
            if (pendingIntent == null) {
                finish();
                return;
            }
        }

        sendPendingIntent();
    }


    /**
     * 发送一次包装的 pendingIntent 并关闭界面
     */
    private synchronized void sendPendingIntent() {
        // When send throws, for example on a cancelled PendingIntent, the activity closes too.
        try {
            if (pendingIntent != null) {
                pendingIntent.send();
                // Clearing the field means a second call sends nothing.
                pendingIntent = null;
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }


    public static PendingIntent createProxyIntent(Context context, int uid, String packageName, int requestCode,
                                                  String action, PendingIntent pendingIntent) {
        // 指向本应用自身的组件
        Intent proxyIntent = new Intent().setComponent(new ComponentName(context.getPackageName(),
                NotificationProxyActivity.class.getName()));
        // action 用来区分notification消息 格式为uid_package_requestCode_action
        proxyIntent.setAction(String.format("%d_%s_%d_%s", uid, packageName, requestCode, action));
        // 将真正需要处理的pendingintent 加入extra
        proxyIntent.putExtra("pendingintent", pendingIntent);
        // 将包名存入extra
        proxyIntent.putExtra("extra_packager_name", packageName);
        // The request code is always 0 with FLAG_UPDATE_CURRENT, so the action string alone keeps
        // proxies apart. Two proxies with an identical action share one PendingIntent, and the
        // newer extras replace the older ones.
        return PendingIntent.getActivity(context, 0, proxyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
