package com.zenralix.sticker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * One share of a theme, made by a ShareTaskFactory. execute() returns 0 when the share was handed
 * on, -3 when the task cannot share and -4 when handing it on failed.
 */
public abstract class ShareTask {
    protected Activity activity;
    protected String title;
    protected String content;
    protected String targetUrl;

    public abstract int execute();

    protected boolean hasValidArgs() {
        return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) && !TextUtils.isEmpty(targetUrl);
    }

    protected boolean hasActivity() {
        return activity != null;
    }

    /**
     * An image share of the local file at path, with the text and the link as its text.
     */
    static Intent createIntent(String path, String content, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.putExtra(Intent.EXTRA_TEXT, content + " " + url);
        return intent;
    }
}
