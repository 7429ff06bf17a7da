/*
 * Holds the bookkeeping for one activity: its owning task, process record, component, binder,
 * affinity, flags, pid and a marked flag. TaskRecord keeps a list of these records and its dump
 * calls dump(null) on each of them.
 */
package com.zenralix.doubleagent;

import android.content.ComponentName;
import android.os.IBinder;

import com.zenralix.doubleagent.config.LBELog;
import com.zenralix.doubleagent.service.DAActivityManagerService;

public class ActivityRecord {
    public TaskRecord task;
    public DAActivityManagerService.ProcessRecord process;
    public ComponentName componentName;
    public IBinder binder;
    public String affinity;
    public int flags;
    public int pid;
    /**
     * The constructor does not set this field, so every record starts unmarked.
     */
    public boolean marked;

    public ActivityRecord(TaskRecord task, DAActivityManagerService.ProcessRecord process,
                          ComponentName componentName, IBinder binder, String affinity, int flags, int pid) {
        this.task = task;
        this.binder = binder;
        this.process = process;
        this.componentName = componentName;
        this.affinity = affinity;
        this.flags = flags;
        this.pid = pid;
    }

    /**
     * Logs only when msg is null; a non-null buffer is neither written to nor logged.
     */
    public void dump(StringBuffer msg) {
        if (msg == null) {
            LBELog.d("\t\tComponent Name = %s", componentName);
            LBELog.d("\t\tProcess = %s", process);
            LBELog.d("\t\tDefault affinity = %s", affinity);
            // The flags are logged in hexadecimal, so individual bit values are easy to read.
            LBELog.d("\t\tFlags = %x", flags);
            LBELog.d("\t\tMarked = %b", marked);
        }
    }
}
