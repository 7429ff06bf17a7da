package com.zenralix.doubleagent.client;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;

/**
 * Turns a hosted app's notification into one the host can post: a copy whose small icon, when it
 * is a resource of the hosted app, is drawn into a bitmap (the system could not find the resource
 * under the host's package), and whose extras carry the app's package, id and tag and the
 * original notification, which unwrapNotification gives back.
 */
public class NotificationHelper {
    public static final String EXTRA_PACKAGE = "com.zenralix.doubleagent.notification.package";
    public static final String EXTRA_ID = "com.zenralix.doubleagent.notification.id";
    public static final String EXTRA_TAG = "com.zenralix.doubleagent.notification.tag";
    public static final String EXTRA_ORIGINAL = "com.zenralix.doubleagent.notification.original";

    /** Wraps for the new notification mode; ongoing marks it as not clearable. */
    public static Notification wrapNotification(Context context, String packageName, Notification notification, boolean ongoing) {
        Notification wrapped = notification.clone();
        wrapped.extras.putString(EXTRA_PACKAGE, packageName);
        wrapped.extras.putParcelable(EXTRA_ORIGINAL, notification);
        if (ongoing) {
            wrapped.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Icon icon = wrapped.getSmallIcon();
            if (icon != null && icon.getType() == Icon.TYPE_RESOURCE
                    && !TextUtils.equals(context.getPackageName(), icon.getResPackage())) {
                Drawable drawable = icon.loadDrawable(context);
                if (drawable != null) {
                    wrapped = Notification.Builder.recoverBuilder(context, wrapped)
                            .setSmallIcon(Icon.createWithBitmap(toBitmap(drawable)))
                            .build();
                }
            }
        }
        return wrapped;
    }

    /** Wraps as above and records the id and tag that the app posted it with. */
    public static Notification wrapNotification(Context context, String packageName, int id, String tag, Notification notification, boolean ongoing) {
        Notification wrapped = wrapNotification(context, packageName, notification, ongoing);
        wrapped.extras.putInt(EXTRA_ID, id);
        wrapped.extras.putString(EXTRA_TAG, tag);
        return wrapped;
    }

    /** The notification that was wrapped; one that was not wrapped is given back as it is. */
    public static Notification unwrapNotification(Notification notification) {
        if (notification == null || notification.extras == null) {
            return notification;
        }
        Notification original = notification.extras.getParcelable(EXTRA_ORIGINAL);
        return original != null ? original : notification;
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
