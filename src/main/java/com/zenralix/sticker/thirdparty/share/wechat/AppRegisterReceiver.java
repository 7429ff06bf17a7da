/*
 * Receives any broadcast routed to it, gets a share manager and registers the WeChat app ID again
 * on the shared API.
 */
package com.zenralix.sticker.thirdparty.share.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppRegisterReceiver extends BroadcastReceiver {
    public AppRegisterReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        WXShareManager.createInstance().registerApp();
    }
}
