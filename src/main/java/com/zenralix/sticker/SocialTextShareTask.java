/*
 * Shares through TencentShare.shareNewsWithUrl with the title, content, image path and target URL.
 * The factory copies these values into a new task and does not use the ResolveInfo. execute gives
 * -3 when canShare fails and 0 otherwise, since the share call's outcome is not checked here.
 */
package com.zenralix.sticker;

import android.app.Activity;
import android.content.pm.ResolveInfo;

public class SocialTextShareTask extends ShareTask {
    private String imagePath;

    @Override
    public int execute() {
        if (!canShare())
            return -3;
        TencentShare.getInstance().shareNewsWithUrl(activity, title, content, imagePath, targetUrl);
        return 0;
    }

    public boolean canShare() {
        return hasValidArgs() && hasActivity() && imagePath != null && imagePath.length() != 0;
    }

    public static class SocialTextShareFactory implements ShareTaskFactory {
        @Override
        public ShareTask createTask(Activity activity, ResolveInfo resolveInfo, String imagePath, String title, String content, String targetUrl) {
            SocialTextShareTask task = new SocialTextShareTask();
            task.title = title;
            task.content = content;
            task.targetUrl = targetUrl;
            task.activity = activity;
            task.imagePath = imagePath;
            return task;
        }
    }
}
