package com.zenralix.sticker;

import android.app.Activity;
import android.content.pm.ResolveInfo;

public class SocialTextShareTask extends ShareTask {
    private String text;

    @Override
    public int execute() {
        if (!canShare())
            return -3;
        TencentShare.getInstance().shareNewsWithUrl(activity, title, content, text, imageUrl);
        return 0;
    }

    public boolean canShare() {
        return hasValidArgs() && hasActivity() && text != null && text.length() != 0;
    }

    public static class SocialTextShareFactory implements ShareTaskFactory {
        @Override
        public ShareTask createTask(Activity activity, ResolveInfo resolveInfo, String text, String title, String content, String imageUrl) {
            SocialTextShareTask task = new SocialTextShareTask();
            task.title = title;
            task.content = content;
            task.imageUrl = imageUrl;
            task.activity = activity;
            task.text = text;
            return task;
        }
    }
}
