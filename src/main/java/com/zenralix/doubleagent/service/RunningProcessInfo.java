package com.zenralix.doubleagent.service;

/**
 * One virtual process as getProcessList reports it; totalPss in kB, 0 unless asked for.
 */
public class RunningProcessInfo {
    public String packageName;
    public String processName;
    public int totalPss;
}
