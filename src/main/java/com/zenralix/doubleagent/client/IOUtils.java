package com.zenralix.doubleagent.client;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Process;

import com.zenralix.doubleagent.VirtualSettings;
import com.zenralix.doubleagent.service.DAActivityManagerService;

import java.io.File;
import java.util.List;

/**
 * File paths of plugin processes, and clean-up of stub processes. A plugin's shared-storage files
 * live under <storage>/DoubleAgent/<vuid>/; paths are mapped there and back.
 */
public class IOUtils {
    private static final String VIRTUAL_ROOT = "DoubleAgent";

    private static String storageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private static String userRoot() {
        return storageRoot() + File.separator + VIRTUAL_ROOT + File.separator + DAClientManager.getUid();
    }

    /** A shared-storage path of the plugin mapped into its user's folder; other paths unchanged. */
    public static String redirectPath(String path) {
        if (null == path || DAClientManager.getUid() < 0) {
            return path;
        }
        String root = storageRoot();
        String userRoot = userRoot();
        if (path.startsWith(userRoot) || !(path.equals(root) || path.startsWith(root + File.separator))) {
            return path;
        }
        return userRoot + path.substring(root.length());
    }

    /** The inverse of redirectPath. */
    public static String toOriginalPath(String path) {
        if (null == path || DAClientManager.getUid() < 0) {
            return path;
        }
        String userRoot = userRoot();
        if (path.equals(userRoot) || path.startsWith(userRoot + File.separator)) {
            return storageRoot() + path.substring(userRoot.length());
        }
        return path;
    }

    /** Media paths: toOriginal maps back to the path apps see, else into the user's folder. */
    public static String nativeRedirectMediaPath(String path, boolean toOriginal) {
        return toOriginal ? toOriginalPath(path) : redirectPath(path);
    }

    /**
     * Kills stub processes of this uid that the service has no record of; all also kills those it
     * has.
     */
    public static void killOrphans(boolean all) {
        Context context = VirtualSettings.getApplication();
        if (null == context) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (null == processes) {
            return;
        }
        String stubPrefix = context.getPackageName() + ":P";
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.uid != Process.myUid() || process.pid == Process.myPid()
                    || null == process.processName || !process.processName.startsWith(stubPrefix)) {
                continue;
            }
            boolean known = DAActivityManagerService.isInitialized()
                    && null != DAActivityManagerService.getInstance(context).findProcessByPid(process.pid);
            if (all || !known) {
                Process.killProcess(process.pid);
            }
        }
    }

    private IOUtils() {
    }
}
