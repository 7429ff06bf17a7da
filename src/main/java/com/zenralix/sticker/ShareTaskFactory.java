/*
 * Builds one ShareTask for a chosen target from the image path and the share text.
 */
package com.zenralix.sticker;

import android.app.Activity;
import android.content.pm.ResolveInfo;

public interface ShareTaskFactory {
    ShareTask createTask(Activity activity, ResolveInfo resolveInfo, String path, String title, String content, String targetUrl);
}
