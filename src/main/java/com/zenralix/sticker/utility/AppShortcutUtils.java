package com.zenralix.sticker.utility;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Home-screen shortcuts of cloned apps: their label, icon, the request to the launcher, and the
 * launcher components the shortcuts already use.
 */
public class AppShortcutUtils {

    public static String getShortcutLabel(PackageInfo packageInfo) {
        CharSequence label = PackageUtils.getAppLabel(packageInfo);
        return label == null ? null : label.toString();
    }

    /**
     * The app's icon drawn at the launcher's icon size; null when it cannot be loaded.
     */
    public static Bitmap getShortcutIcon(Context context, PackageInfo packageInfo) {
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            return null;
        }
        try {
            Drawable icon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
            if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
                return ((BitmapDrawable) icon).getBitmap();
            }
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int size = am.getLauncherLargeIconSize();
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, size, size);
            icon.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Asks the launcher to pin a shortcut that sends launchIntent. The id is the launch target,
     * so the same cloned app gets one shortcut.
     */
    public static boolean createShortcut(Context context, Bitmap icon, String label, Intent launchIntent) {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            return false;
        }
        String id = launchIntent.getStringExtra("EXTRA_LAUNCH_PACKAGE") + ":" + launchIntent.getIntExtra("EXTRA_LAUNCH_UID", -1);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, id)
                .setShortLabel(label)
                .setIcon(IconCompat.createWithBitmap(icon))
                .setIntent(launchIntent)
                .build();
        return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }

    /**
     * Package of the default home app; null when there is none.
     */
    public static String getLauncherPackage(PackageManager packageManager) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            return null;
        }
        return resolveInfo.activityInfo.packageName;
    }

    /**
     * Class names of the components this app's pinned shortcuts start.
     */
    public static List<String> getShortcutClassNames(Context context) {
        List<String> classNames = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                for (ShortcutInfo shortcut : shortcutManager.getPinnedShortcuts()) {
                    Intent intent = shortcut.getIntent();
                    ComponentName component = intent == null ? null : intent.getComponent();
                    if (component != null) {
                        classNames.add(component.getClassName());
                    }
                }
            }
        }
        return classNames;
    }
}
