/*
 * Holds one task's uid, id, affinity, launch mode, base intent and ordered list of
 * ActivityRecords. dump logs these fields and then the dump of each activity.
 */
package com.zenralix.doubleagent;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.zenralix.doubleagent.config.LBELog;

import java.util.ArrayList;
import java.util.List;

public class TaskRecord {
    public int uid;
    public int taskId;
    public String affinity;
    public int launchMode;
    public Intent baseIntent;
    /**
     * The constructor starts this list empty; records are added by code outside this class.
     */
    public List<ActivityRecord> activities;

    public TaskRecord(int uid, int taskId, String affinity, int launchMode, Intent intent) {
        this.uid = uid;
        this.taskId = taskId;
        this.affinity = affinity;
        this.launchMode = launchMode;
        this.baseIntent = intent;
        this.activities = new ArrayList<ActivityRecord>();
    }

    /**
     * Logs only when msg is null; a non-null buffer is ignored. Activities are numbered from 0 in
     * list order.
     */
    public void dump(StringBuffer msg) {
        if (msg == null) {
            LBELog.d("Task Stack # %d", taskId);
            LBELog.d("\tuid = %d", uid);
            LBELog.d("\taffinity = %s", affinity);
            LBELog.d("\tlaunchMode = %s", launchModeName(launchMode));
            LBELog.d("\tbaseIntent = %s", baseIntent);
            LBELog.d("\t%d activities", activities.size());
            for (int i = 0; i < activities.size(); i++) {
                LBELog.d("\tActivity # %d", i);
                activities.get(i).dump(null);
            }
        }
    }

    /**
     * Maps the four ActivityInfo launch-mode constants to readable names. Any other value, for
     * example 7, gives "Unknown".
     */
    private static String launchModeName(int launchMode) {
        String launchModeName;
        switch (launchMode) {
            case ActivityInfo.LAUNCH_MULTIPLE:
                launchModeName = "Standard";
                break;
            case ActivityInfo.LAUNCH_SINGLE_TOP:
                launchModeName = "SingleTop";
                break;
            case ActivityInfo.LAUNCH_SINGLE_TASK:
                launchModeName = "SingleTask";
                break;
            case ActivityInfo.LAUNCH_SINGLE_INSTANCE:
                launchModeName = "SingleInstance";
                break;
            default:
                launchModeName = "Unknown";
                break;
        }
        return launchModeName;
    }
}
