/*
 * Shares by launching one explicit activity. The factory copies the title, content, target URL and
 * activity into a new task, builds a send intent with ShareTask.createIntent and pins it to the
 * package and class of the given ResolveInfo. execute then starts that intent and returns 0 when
 * it launched, -3 when canShare fails and -4 when no matching activity is found.
 */
package com.zenralix.sticker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class ActivityShareTask extends ShareTask {
    private Intent intent;

    @Override
    public int execute() {
        // A failed check in the inherited argument or activity tests stops here, before any launch
        // is tried.
        if (!canShare())
            return -3;
        try {
            activity.startActivity(intent);
            return 0;
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
        return -4;
    }

    public boolean canShare() {
        return hasValidArgs() && hasActivity();
    }

    public static class ActivityShareFactory implements ShareTaskFactory {
        @Override
        public ShareTask createTask(Activity activity, ResolveInfo resolveInfo, String path, String title, String content, String targetUrl) {
            ActivityShareTask task = new ActivityShareTask();
            task.title = title;
            task.content = content;
            task.targetUrl = targetUrl;
            task.activity = activity;
            Intent intent = ShareTask.createIntent(path, content, targetUrl);

            // Setting both package and component sends the intent straight to that one activity;
            // resolveInfo.activityInfo must not be null here.
            intent.setPackage(resolveInfo.activityInfo.packageName);
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            task.intent = intent;

            return task;
        }
    }
}
