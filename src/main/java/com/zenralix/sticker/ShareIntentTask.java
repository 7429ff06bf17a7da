/*
 * Shares through an explicit send intent that is handed to ShareDispatcher.startMiddlewareShare
 * rather than started directly. The factory builds the intent with ShareTask.createIntent, pins it
 * to the ResolveInfo's component, adjusts extras for three known target activities and then passes
 * it through ShareDispatcher.fixStreamUri. execute returns 0 on success, -3 when canShare fails
 * and -4 when the dispatcher reports failure.
 */
package com.zenralix.sticker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class ShareIntentTask extends ShareTask {
    private Intent intent;
    private ResolveInfo resolveInfo;

    @Override
    public int execute() {
        if (!canShare())
            return -3;
        if (!ShareDispatcher.startMiddlewareShare(activity, intent, resolveInfo))
            return -4;
        return 0;
    }

    public boolean canShare() {
        return hasValidArgs() && hasActivity();
    }

    public static class ShareIntentFactory implements ShareTaskFactory {
        @Override
        public ShareTask createTask(Activity activity, ResolveInfo resolveInfo, String path, String title, String content, String targetUrl) {
            ShareIntentTask task = new ShareIntentTask();
            task.title = title;
            task.content = content;
            task.targetUrl = targetUrl;
            task.resolveInfo = resolveInfo;
            task.activity = activity;

            Intent intent = ShareTask.createIntent(path, content, targetUrl);

            intent.setPackage(resolveInfo.activityInfo.packageName);
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));

            fixIntentForTarget(intent, resolveInfo);

            ShareDispatcher.fixStreamUri(intent);

            task.intent = intent;
            return task;
        }

        // adjusts the extras for specific WeChat and QQ share activities
        void fixIntentForTarget(Intent intent, ResolveInfo resolveInfo) {
            if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(resolveInfo.activityInfo.name)) {
                // The timeline activity reads its text from "Kdescription", so EXTRA_TEXT is
                // copied there and then removed.
                intent.putExtra("Kdescription", intent.getStringExtra(Intent.EXTRA_TEXT));
                intent.removeExtra(Intent.EXTRA_TEXT);
            } else if ("com.tencent.mm.ui.tools.ShareImgUI".equals(resolveInfo.activityInfo.name) ||
                    "com.tencent.mobileqq.activity.JumpActivity".equals(resolveInfo.activityInfo.name)) {
                // These two activities are sent text only: the image stream extra is removed and
                // the type becomes text/plain.
                intent.removeExtra(Intent.EXTRA_STREAM);
                intent.setType("text/plain");
            }
        }
    }
}
