/*
 * Keeps the plugin task stacks for the activity manager service. prepareActivityIntent picks or
 * creates a TaskRecord, and onActivityCreated later attaches an ActivityRecord keyed by the
 * activity token. removeActivity and refresh take records away again. Both maps are touched only
 * inside code synchronized on this router.
 */
package com.zenralix.doubleagent;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;

import com.zenralix.doubleagent.config.LBELog;
import com.zenralix.doubleagent.service.DAActivityManagerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plugin activities and their tasks. Starting a plugin activity starts (or reuses) the process
 * it runs in and turns the intent into one for that process's stub activity; the activity is
 * recorded in its task once the plugin process reports it created.
 */
public class ActivityRouter {
    private final DAActivityManagerService service;
    /**
     * SparseArray keeps its keys sorted, so tasks are in ascending id order and the reverse loops
     * below visit the highest ids first.
     */
    private final SparseArray<TaskRecord> tasks = new SparseArray<>();
    private final Map<IBinder, ActivityRecord> activities = new HashMap<>();
    /**
     * Starts at 1 and only grows; onActivityCreated raises it past any reported id, so a new task
     * never reuses one.
     */
    private int nextTaskId = 1;

    public ActivityRouter(DAActivityManagerService service) {
        this.service = service;
    }

    private static String affinityOf(ActivityInfo info) {
        return null != info.taskAffinity ? info.taskAffinity : info.packageName;
    }

    /**
     * The stub intent that starts targetInfo for vuid; null when its process cannot be started.
     * The activity joins the caller's task unless it asks for a new task of another affinity.
     * The process is started before this router is locked: the service holds its process lock
     * when it calls refresh.
     */
    public Intent prepareActivityIntent(int vuid, DAActivityManagerService.ProcessRecord fromRecord, IBinder token,
                                        Intent intent, ActivityInfo targetInfo, Bundle options, int requestCode) {
        int vpid = service.findOrStartProcess(vuid, targetInfo.packageName, targetInfo.processName, true,
                "activity " + targetInfo.packageName + "/" + targetInfo.name);
        if (vpid < 0) {
            LBELog.w("Unable to start process for activity %s/%s: %d", targetInfo.packageName, targetInfo.name, vpid);
            return null;
        }
        String affinity = affinityOf(targetInfo);
        TaskRecord task = null;
        synchronized (this) {
            ActivityRecord caller = null != token ? activities.get(token) : null;
            // Example: an activity in task 3 with affinity com.a starts com.b without
            // FLAG_ACTIVITY_NEW_TASK, and it joins task 3. With the flag, it joins only if its
            // affinity is also com.a; otherwise the search below runs.
            if (null != caller && (0 == (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK)
                    || affinity.equals(caller.task.affinity))) {
                task = caller.task;
            }
            if (null == task) {
                // The first task with the same virtual uid and affinity wins, so of two such tasks
                // the lower id is taken.
                for (int i = 0; i < tasks.size(); ++i) {
                    TaskRecord candidate = tasks.valueAt(i);
                    if (candidate.uid == vuid && affinity.equals(candidate.affinity)) {
                        task = candidate;
                        break;
                    }
                }
            }
            if (null == task) {
                task = new TaskRecord(vuid, nextTaskId++, affinity, targetInfo.launchMode, intent);
                tasks.put(task.taskId, task);
            }
        }
        // Built outside the lock; only the chosen task id is taken from the record.
        return ProxyIntentUtils.wrapActivityIntent(service.getContext(), vuid, vpid, task.taskId, intent, targetInfo);
    }

    public Intent[] prepareActivityIntents(int vuid, DAActivityManagerService.ProcessRecord fromRecord, IBinder token,
                                        Intent[] intents, ActivityInfo[] infos, Bundle options) {
        Intent[] result = new Intent[intents.length];
        for (int i = 0; i < intents.length; ++i) {
            // Every intent uses the same caller token and request code -1. So each one is placed
            // relative to the caller's task, not to the intent before it.
            result[i] = prepareActivityIntent(vuid, fromRecord, token, intents[i], infos[i], options, -1);
            // All or nothing: one process that cannot start makes the whole call return null,
            // though earlier intents may already have started processes and created tasks.
            if (null == result[i]) {
                return null;
            }
        }
        return result;
    }

    /** A plugin process created an activity (token) of task taskId. */
    public synchronized void onActivityCreated(DAActivityManagerService.ProcessRecord record, IBinder token, ComponentName component,
                                               int callPid, int callUid, String callPackage, String hostPackage, int flags,
                                               Intent intent, int taskId, int launchFlags) {
        TaskRecord task = tasks.get(taskId);
        if (null == task) {
            // A task id the router does not hold, for example one dropped after its last activity
            // went, is recreated with the package name as affinity and launch mode 0.
            task = new TaskRecord(record.uid, taskId, component.getPackageName(), 0, intent);
            tasks.put(taskId, task);
            // Example: a reported id of 7 while nextTaskId is 4 moves nextTaskId to 8, so
            // prepareActivityIntent will not hand out 7 again.
            nextTaskId = Math.max(nextTaskId, taskId + 1);
        }
        ActivityRecord activity = new ActivityRecord(task, record, component, token, task.affinity, flags, record.pid);
        task.activities.add(activity);
        activities.put(token, activity);
    }

    /** An activity went away; finishing also drops its task when it was the last one. */
    public synchronized void removeActivity(IBinder token, boolean finishing) {
        ActivityRecord activity = activities.remove(token);
        // Unknown tokens are ignored, so a second call for the same token does nothing.
        if (null == activity) {
            return;
        }
        activity.task.activities.remove(activity);
        // When not finishing, an emptied task is kept: getRecentTasks still lists it, while
        // getRunningTasks skips it.
        if (finishing && activity.task.activities.isEmpty()) {
            tasks.remove(activity.task.taskId);
        }
    }

    /** Drops the activities of processes marked for kill, and the tasks this leaves empty. */
    public synchronized void refresh() {
        Iterator<ActivityRecord> iterator = activities.values().iterator();
        while (iterator.hasNext()) {
            ActivityRecord activity = iterator.next();
            if (null != activity.process && activity.process.markedForKill) {
                activity.task.activities.remove(activity);
                // Removing through the iterator lets entries go while the map is walked; removing
                // through the map would throw ConcurrentModificationException.
                iterator.remove();
                if (activity.task.activities.isEmpty()) {
                    tasks.remove(activity.task.taskId);
                }
            }
        }
    }

    public synchronized List<ActivityManager.RecentTaskInfo> getRecentTasks(int vuid, int flags) {
        List<ActivityManager.RecentTaskInfo> result = new ArrayList<>();
        for (int i = tasks.size() - 1; i >= 0; --i) {
            TaskRecord task = tasks.valueAt(i);
            // Tasks of other virtual uids are skipped, and the list comes out highest task id
            // first.
            if (task.uid != vuid) {
                continue;
            }
            ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
            info.id = task.taskId;
            info.persistentId = task.taskId;
            info.baseIntent = task.baseIntent;
            // origActivity is the first recorded activity, or null for a task whose activities are
            // all gone.
            info.origActivity = task.activities.isEmpty() ? null : task.activities.get(0).componentName;
            result.add(info);
        }
        return result;
    }

    public synchronized List<ActivityManager.RunningTaskInfo> getRunningTasks(int vuid, int count, int flags) {
        List<ActivityManager.RunningTaskInfo> result = new ArrayList<>();
        // Stops once count tasks are collected; a count of zero or less gives an empty list.
        for (int i = tasks.size() - 1; i >= 0 && result.size() < count; --i) {
            TaskRecord task = tasks.valueAt(i);
            if (task.uid != vuid || task.activities.isEmpty()) {
                continue;
            }
            ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
            info.id = task.taskId;
            info.baseActivity = task.activities.get(0).componentName;
            // Activities are kept in the order they were reported, so the last entry counts as the
            // top activity.
            info.topActivity = task.activities.get(task.activities.size() - 1).componentName;
            info.numActivities = task.activities.size();
            result.add(info);
        }
        return result;
    }

    /** The task id of an activity of vuid; -1 when the token is not one. */
    public synchronized int queryTask(int vuid, IBinder token, int checkingUid, boolean multiUser) {
        ActivityRecord activity = activities.get(token);
        // With multiUser set, an activity of another virtual uid still yields its task id.
        return null != activity && (multiUser || activity.task.uid == vuid) ? activity.task.taskId : -1;
    }

    public synchronized void dump(StringBuffer output) {
        for (int i = 0; i < tasks.size(); ++i) {
            TaskRecord task = tasks.valueAt(i);
            output.append("Task #").append(task.taskId).append(" uid=").append(task.uid)
                    .append(" affinity=").append(task.affinity).append(" activities=").append(task.activities.size()).append('\n');
            task.dump(null);
        }
    }
}
