package com.zenralix.doubleagent.service.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenralix.doubleagent.service.DAActivityManagerService;

/**
 * The theme plugin: an app on the device whose manifest names a theme class in the meta-data
 * "doubleagent.theme", optionally for one package ("doubleagent.theme.target").
 */
public class PluginHelper {
    public static final String META_THEME = "doubleagent.theme";
    public static final String META_TARGET = "doubleagent.theme.target";

    private final Context context;
    private final DAActivityManagerService service;
    private ApplicationInfo theme;

    public PluginHelper(Context context, DAActivityManagerService service) {
        this.context = context;
        this.service = service;
    }

    public static boolean isPluginApp(ApplicationInfo info) {
        return null != info && null != info.metaData && info.metaData.containsKey(META_THEME);
    }

    /** Finds the theme app on the device; the first one found wins. */
    public synchronized void start() {
        theme = null;
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (isPluginApp(info)) {
                theme = info;
                break;
            }
        }
    }

    /**
     * The theme for a package's processes. With matchTarget, a theme meant for another package is
     * not given.
     */
    public synchronized ThemeConfig getPluginConfig(int vuid, String packageName, boolean matchTarget) {
        if (null == theme) {
            return null;
        }
        String target = theme.metaData.getString(META_TARGET);
        if (matchTarget && null != target && !TextUtils.equals(target, packageName)) {
            return null;
        }
        return new ThemeConfig(theme.packageName, theme.metaData.getString(META_THEME));
    }
}
