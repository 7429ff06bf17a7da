package com.zenralix.multidroid.service;

import android.content.Context;

import com.zenralix.doubleagent.service.DAActivityManagerService;

import java.util.Set;

/**
 * Tells whether a plugin package can be opened straight away: true once a process of the
 * package runs for the user, so no start has to be waited for.
 */
public class PluginAccessChecker {

    private static PluginAccessChecker instance;

    public static synchronized PluginAccessChecker getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new PluginAccessChecker(context);
        }
        return instance;
    }

    private Context context;

    private PluginAccessChecker(Context context)
    {
        this.context = context;
    }

    public boolean isAllowed(int uid, String packageName)
    {
        Set<String> running = DAActivityManagerService.getInstance(context).getRunningPackagesByUser().get(uid);
        return running != null && running.contains(packageName);
    }
}
