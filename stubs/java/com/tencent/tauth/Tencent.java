package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Stand-in for the QQ SDK's Tencent (the QQ sign-in and share SDK can't be had), with only the
 * calls TencentShare makes. A share is handed on to QQ's package as an ACTION_SEND intent: the
 * local image as its stream, the title, summary and links as its text. When QQ is not installed
 * the listener gets onError, as the SDK answers then. Once handed on, QQ's answer would come back
 * through the calling activity's result, which the app does not read, so no further callback is
 * made.
 */
public class Tencent {
    private static final String TAG = "Tencent";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /** The code the SDK gives when the share cannot reach QQ. */
    public static final int ERROR_QQ_NOT_INSTALLED = -6;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (context == null) {
            return null;
        }
        return new Tencent(appId);
    }

    /** Share to a QQ chat: req_type 1 is a news item with a link, 5 an image only. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String localImage = params.getString("imageLocalUrl");
        if (!TextUtils.isEmpty(localImage)) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(localImage)));
        } else {
            intent.setType("text/plain");
        }
        String text = join(params.getString("title"), params.getString("summary"),
                params.getString("targetUrl"), params.getString("imageUrl"));
        if (text.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        handOn(activity, intent, params, listener);
    }

    /** Share to QQ's Qzone: a news item whose images are a list of urls. */
    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        ArrayList<String> images = params.getStringArrayList("imageUrl");
        String text = join(params.getString("title"), params.getString("summary"),
                params.getString("targetUrl"),
                images == null ? null : TextUtils.join(" ", images));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        handOn(activity, intent, params, listener);
    }

    private void handOn(Activity activity, Intent intent, Bundle params, IUiListener listener) {
        intent.setPackage(QQ_PACKAGE);
        intent.putExtra(Intent.EXTRA_SUBJECT, params.getString("title"));
        intent.putExtra("appid", appId);
        intent.putExtra("appName", params.getString("appName"));
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            notInstalled(listener);
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            notInstalled(listener);
        }
    }

    private void notInstalled(IUiListener listener) {
        UiError error = new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", null);
        Log.e(TAG, "share failed: " + error);
        if (listener != null) {
            listener.onError(error);
        }
    }

    private static String join(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(part);
            }
        }
        return text.toString();
    }
}
