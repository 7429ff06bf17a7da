/*
 * Builds the general list of share targets off the main thread. It first saves both sticker images
 * through ShareDispatcher and returns null if either save returns null. Otherwise it queries the
 * activities that accept the send intent and sorts them by the priority array. It drops this app's
 * own entries when ProcessNameResolver's flag is set and passes the result through
 * filterQqResolves.
 */
package com.zenralix.sticker.ui.share.shareapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.ProcessNameResolver;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ShareDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class ShareActivityLoader extends android.support.v4.content.AsyncTaskLoader<List<ResolveInfo>> {
    private Intent shareIntent;
    private PackageManager packageManager;
    private Context context;

    ShareActivityLoader(Context context, PackageManager packageManager, Intent shareIntent) {
        super(context);
        this.packageManager = packageManager;
        this.context = context;
        this.shareIntent = shareIntent;
    }

    public List<ResolveInfo> loadShareTargets() {
        List<ResolveInfo> resolveList = null;
        if (ShareDispatcher.saveImageToPictures(context, "sticker.png") != null
                && ShareDispatcher.saveImageToPictures(context, "sticker_thumb.png") != null) {
            List<ResolveInfo> allShareApps = packageManager.queryIntentActivities(shareIntent, 0);
            // Sorting is skipped when the query returns null or an empty list.
            if (null != allShareApps && allShareApps.size() > 0) {
                Collections.sort(allShareApps, new PriorityComparator(context)); // order by priority list
            }
            if (ProcessNameResolver.isFlagEnabled()) {
                removeOwnPackage(allShareApps); // remove own package
            }
            resolveList = ShareDispatcher.filterQqResolves("com.tencent.mobileqq", allShareApps);
        }
        return resolveList;
    }

    /**
     * Uses the iterator's remove so entries can be dropped while walking the list; removing
     * through the list inside a for-each would throw ConcurrentModificationException.
     */
    private void removeOwnPackage(List<ResolveInfo> apps) {
        Iterator<ResolveInfo> iterator = apps.iterator();
        while (iterator.hasNext()) {
            ResolveInfo resolveInfo = iterator.next();
            if (TextUtils.equals(context.getPackageName(), resolveInfo.activityInfo.packageName)) {
                iterator.remove();
            }
        }
    }

    @Override
    public List<ResolveInfo> loadInBackground() {
        return loadShareTargets();
    }

    /**
     * Orders by position in share_priority_package_array, with an earlier index first and entries
     * missing from the array last. This app's own entries are looked up by activity name instead
     * of package name, so the array can rank single activities of this app.
     */
    private static class PriorityComparator implements Comparator<ResolveInfo> {
        private List<String> priorityPackages;

        @Override
        public int compare(ResolveInfo lhs, ResolveInfo rhs) {
            return compareTargets(lhs, rhs);
        }

        PriorityComparator(Context context) {
            String[] priorityApps = context.getResources()
                    .getStringArray(R.array.share_priority_package_array);
            priorityPackages = new ArrayList<>(priorityApps.length);
            Collections.addAll(priorityPackages, priorityApps);
        }

        public int compareTargets(ResolveInfo lhs, ResolveInfo rhs) {
            int left = priorityPackages.indexOf(lhs.activityInfo.packageName);
            int right = priorityPackages.indexOf(rhs.activityInfo.packageName);
            if (lhs.activityInfo.packageName.equals(DAApp.getInstance().getPackageName())) {
                left = priorityPackages.indexOf(lhs.activityInfo.name);
            }
            if (rhs.activityInfo.packageName.equals(DAApp.getInstance().getPackageName())) {
                right = priorityPackages.indexOf(rhs.activityInfo.name);
            }

            // Equal indices, including both being absent at -1, compare as 0, so unlisted apps
            // keep their relative order because Collections.sort is stable.
            if (left == right) {
                return 0;
            }

            // Mapping -1 to MAX_VALUE places unlisted apps after listed ones. Example: left 2 and
            // right -1 become 2 against MAX_VALUE, which returns -1, so lhs sorts first.
            if (left == -1) {
                left = Integer.MAX_VALUE;
            }

            if (right == -1) {
                right = Integer.MAX_VALUE;
            }

            return left > right ? 1 : -1;

        }
    }
}
