/*
 * Sends kill and process-list requests to a content provider through ContentResolver.call, one
 * method name per request. Each public method packs its arguments into a Bundle under a fixed key
 * and passes it to call(). Any failure is logged and turned into a null result, so the kill
 * methods give the caller no outcome, and getRunningAppProcesses reports failure only as null.
 */
package com.zenralix.doubleagent.service.arm64;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.zenralix.doubleagent.Constants;
import com.zenralix.doubleagent.config.LBELog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reaches the stub processes of the 64 bit helper package (vpids 50 and up), which live under the
 * helper's uid: the helper's provider "<helper package>.helper" does the work in its own uid.
 */
public class DAARM64Helper {

    /**
     * Catches every exception, including a provider that is not installed or does not exist, so no
     * call here ever throws to its caller.
     */
    private static Bundle call(Context context, String method, Bundle extras) {
        try {
            return context.getContentResolver().call(Uri.parse("content://" + Constants.helperPackage + ".helper"), method, null, extras);
        } catch (Exception e) {
            LBELog.w("ARM64 helper call %s failed: %s", method, e);
            return null;
        }
    }

    public static void killOrphans(Context context, boolean all) {
        Bundle extras = new Bundle();
        extras.putBoolean("all", all);
        call(context, "kill_orphans", extras);
    }

    public static void killProcesses(Context context, Set<Integer> pids) {
        // Copies the Set into an int array because Bundle stores primitive arrays; the array's
        // order follows the set's iteration order.
        int[] array = new int[pids.size()];
        int i = 0;
        for (int pid : pids) {
            array[i++] = pid;
        }
        Bundle extras = new Bundle();
        extras.putIntArray("pids", array);
        call(context, "kill_processes", extras);
    }

    public static void killProcessByVpid(Context context, int vpid) {
        Bundle extras = new Bundle();
        extras.putInt("vpid", vpid);
        call(context, "kill_vpid", extras);
    }

    /** The helper's running processes; null when it does not answer. */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Context context) {
        Bundle result = call(context, "running_processes", new Bundle());
        if (null == result) {
            return null;
        }
        // Sets the class loader before the list is read so the bundle can rebuild the
        // RunningAppProcessInfo parcelables.
        result.setClassLoader(ActivityManager.RunningAppProcessInfo.class.getClassLoader());
        ArrayList<ActivityManager.RunningAppProcessInfo> processes = result.getParcelableArrayList("processes");
        // A reply without a "processes" list gives an empty list, which keeps it apart from the
        // null that means no reply at all.
        return null != processes ? processes : new ArrayList<ActivityManager.RunningAppProcessInfo>();
    }
}
