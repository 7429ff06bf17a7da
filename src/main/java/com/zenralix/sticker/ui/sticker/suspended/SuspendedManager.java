/*
 * Decides, for each reported component change, whether the floating bubble is shown or docked
 * away. A component qualifies only with a non-empty package and class, the preference on,
 * PackageUtils allowing it, no match in the excluded class list for this app's own package, and a
 * package that is this app or on placement 6's white list. Front-activity changes act at once.
 * Other qualifying changes either show at once or schedule a dock after 2 seconds, which a later
 * change can cancel by clearing pendingHide. Each check that reaches the white list also pushes
 * the placement's icon and topic and the component into SuspendedFloatWindow.
 */
package com.zenralix.sticker.ui.sticker.suspended;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ads.placement.PlacementLoader;
import com.zenralix.sticker.ads.placement.PlacementManager;
import com.zenralix.sticker.utility.PackageUtils;
import com.zenralix.sticker.utility.PrefsStore;

import java.util.List;

public class SuspendedManager {
    private static SuspendedManager instance;
    /**
     * Shared with HideTask: a delayed dock runs only if this is still true when it fires.
     */
    private boolean pendingHide = false;
    private Handler handler = new Handler();
    private Context context;
    private String[] excludedClasses;

    private SuspendedManager(Application app) {
        context = app;
        excludedClasses = context.getResources().getStringArray(R.array.suspended_excluded_classes);
    }

    public void dockFloatWindow() {
        SuspendedFloatWindow.getInstance().onHoldEnd();
    }

    public void showFloatWindow() {
        SuspendedFloatWindow.getInstance().onHoldStart();
    }

    public static synchronized SuspendedManager getInstance() {
        if (instance == null) {
            instance = new SuspendedManager(DAApp.getInstance());
        }
        return instance;
    }

    public void onComponentChanged(ComponentName componentName, boolean isFrontActivity, boolean immediate) {
        boolean shouldShowFloat = shouldShowFloat(componentName, isFrontActivity);
        // A front activity cancels any pending dock and shows or docks right away.
        if (isFrontActivity) {
            pendingHide = false;
            if (shouldShowFloat) {
                showFloatWindow();
            } else {
                dockFloatWindow();
            }
        } else {
            if (shouldShowFloat) {
                if (immediate) {
                    pendingHide = false;
                    showFloatWindow();
                } else {
                    // A qualifying non-front change that is not immediate leads to a delayed dock,
                    // not a show.
                    scheduleHide();
                }
            } else {
                // Among non-qualifying non-front changes, only SuspendedActivity docks the bubble;
                // others leave it as it is.
                if (TextUtils.equals(componentName.getClassName(), SuspendedActivity.class.getName())) {
                    dockFloatWindow();
                }
            }
        }
    }

    private boolean shouldShowFloat(ComponentName componentName, boolean isFrontActivity) {
        // The && chain stops at the first failed check, so fetchWhitePackages and its
        // setShareTarget call run only when every earlier check passes. The excluded class list
        // applies only to this app's own package.
        return !TextUtils.isEmpty(componentName.getPackageName()) &&
                !TextUtils.isEmpty(componentName.getClassName()) &&
                isEnabledInConfig() && PackageUtils.isAllowed(context) &&
                (!TextUtils.equals(componentName.getPackageName(), context.getPackageName()) || !isExcludedClass(componentName.getClassName())) &&
                isWhitePackage(componentName, fetchWhitePackages(componentName, isFrontActivity));
    }

    private boolean isExcludedClass(String className) {
        boolean result = false;
        if (excludedClasses != null && !TextUtils.isEmpty(className)) {
            int length = excludedClasses.length;
            for (int i = 0; i < length; i++) {
                if (TextUtils.equals(excludedClasses[i], className)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private List<PlacementManager.WhitePkgs> fetchWhitePackages(ComponentName componentName, boolean isFrontActivity) {
        // Null when the placement is disabled; isWhitePackage then accepts only this app's
        // package.
        PlacementLoader placementLoader = new PlacementLoader(DAApp.getInstance(), 6);
        if (placementLoader.isPlacementEnabled()) {
            SuspendedFloatWindow.getInstance().setShareTarget(placementLoader.getInfo() != null? placementLoader.getInfo().getIconUrl():null, placementLoader.getTopicId(), componentName, isFrontActivity);
            return placementLoader.getWhiteListPkgs();
        }
        return null;
    }

    private boolean isWhitePackage(ComponentName componentName, List<PlacementManager.WhitePkgs> whiteList) {
        // This app's own package passes whatever the list holds.
        if (TextUtils.equals(componentName.getPackageName(), context.getPackageName()))
            return true;
        if (whiteList == null)
            return false;
        for (int i = 0, size = whiteList.size(); i < size; i++) {
            PlacementManager.WhitePkgs whitePkgs = whiteList.get(i);
            if (whitePkgs != null && TextUtils.equals(whitePkgs.getPkgName(), componentName.getPackageName()))
                return true;
        }
        return false;
    }

    // Docks the float window after a delay unless a later change clears the pending flag.
    private void scheduleHide() {
        // Each call posts another task without removing earlier ones; every one that fires while
        // pendingHide is true docks.
        pendingHide = true;
        HideTask task = new HideTask();
        if (handler != null) {
            handler.postDelayed(task, 2000);
        }
    }

    private boolean isEnabledInConfig() {
        // The feature switch read from stored prefs under this key.
        return PrefsStore.getInstance().getBoolean("is_enable_drop_down_emotion");
    }

    private class HideTask implements Runnable {
        @Override
        public void run() {
            if (pendingHide) {
                dockFloatWindow();
            }
        }
    }
}
