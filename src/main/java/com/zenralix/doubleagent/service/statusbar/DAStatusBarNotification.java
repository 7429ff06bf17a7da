/*
 * Wraps one notification posted by an app running under a virtual uid, together with a context
 * whose package manager is a PackageManagerWrapper for that uid. The constructor stores the
 * identifying values and derives a string key from them. The flag tests read the Notification's
 * flags, and cancel forwards to the NotificationService only when the notification is clearable.
 * drawIcon turns any drawable into a square bitmap, and compareTo orders instances newest first by
 * the notification's when field.
 */
package com.zenralix.doubleagent.service.statusbar;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.zenralix.doubleagent.service.NotificationService;
import com.zenralix.doubleagent.utility.PackageManagerWrapper;

public class DAStatusBarNotification implements Comparable<DAStatusBarNotification>
{
	private NotificationService notificationService;
	private int vUid;
	private String packageName;
	private int id;
	private String tag;
	private Notification notification;
	private Context context;
	private String key;

	public DAStatusBarNotification(NotificationService notificationService, Context packageContext, int vUid, String packageName, int id, String tag, Notification notification) throws PackageManager.NameNotFoundException
	{
		this.notificationService = notificationService;
		this.vUid = vUid;
		this.packageName = packageName;
		this.id = id;
		this.tag = tag;
		this.notification = notification;
		// The wrapper is built once per instance, so anything loaded through getContext sees the
		// package manager for this vUid instead of the base context's own.
		this.context = new PluginContextWrapper(packageContext, vUid);
		this.key = buildKey();
	}

	private String buildKey()
	{
		// A null tag formats as the text "null"; for example vUid 3, package "a.b", id 7 and no
		// tag give "3|a.b|7|null".
		return String.format("%d|%s|%d|%s", vUid, packageName, id, tag);
	}

	public int getVUid()
	{
		return vUid;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public int getId()
	{
		return id;
	}

	public String getTag()
	{
		return tag;
	}

	public Notification getNotification()
	{
		return notification;
	}

	public Context getContext()
	{
		return context;
	}

	public String getKey()
	{
		return key;
	}

	public boolean isOngoing()
	{
		return (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
	}

	public boolean isClearable()
	{
		// Both flags must be unset, so an ongoing notification is never clearable even when
		// FLAG_NO_CLEAR is absent.
		return (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0
			&& (notification.flags & Notification.FLAG_NO_CLEAR) == 0;
	}

	public boolean isAutoCancel()
	{
		return (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0;
	}

	public boolean cancel()
	{
		// Ongoing or no-clear notifications return false without any call to the service.
		if (isClearable())
		{
			notificationService.cancelNotification(vUid, packageName, id, tag);
			return true;
		}
		else
			return false;
	}

	/**
	 * Notification.getSmallIcon exists only from API 23, so callers must check the SDK level
	 * before reaching this method.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private Drawable loadSmallIcon()
	{
		return notification.getSmallIcon().loadDrawable(context);
	}

	private Drawable loadResourceIcon()
	{
		// The icon id is resolved against the resources of the context passed in as packageContext.
		return context.getResources().getDrawable(notification.icon);
	}

	/**
	 * Three paths: a BitmapDrawable's own bitmap, scaled only when it is not already size by size,
	 * so an unscaled result is the drawable's bitmap itself; a drawable with an intrinsic size,
	 * rendered at that size and then scaled; and one without an intrinsic size, drawn straight at
	 * size by size.
	 */
	public static Bitmap drawIcon(Drawable drawable, int size)
	{
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable)
		{
			bitmap = ((BitmapDrawable)drawable).getBitmap();
			if (bitmap.getWidth() != size || bitmap.getHeight() != size)
				bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
			return bitmap;
		}
		else
		{
			if (drawable.getIntrinsicHeight() > 0 && drawable.getIntrinsicWidth() > 0)
			{
				// Rendering happens at intrinsic size first, so a 24x32 drawable becomes a 24x32
				// bitmap and is then stretched to size by size without keeping its aspect ratio.
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				drawable.draw(canvas);
				if (bitmap.getWidth() != size || bitmap.getHeight() != size)
					bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
				return bitmap;
			}
			else
			{
				// Drawables reporting no positive intrinsic width or height, such as those
				// returning -1, fill the whole square.
				bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				drawable.draw(canvas);
				return bitmap;
			}
		}
	}

	// Most recent notification sorts first.
	@Override
	public int compareTo(DAStatusBarNotification another)
	{
		long thisTime = getNotification().when;
		long anotherTime = another.getNotification().when;
		// With this when at 2000 and another at 1000 the result is -1, so this instance sorts
		// ahead; equal times give 0.
		return anotherTime < thisTime ? -1 : (anotherTime == thisTime ? 0 : 1);
	}

	/**
	 * Delegates every call to the base context except getPackageManager, which returns the
	 * uid-specific wrapper made in the constructor.
	 */
	public static class PluginContextWrapper extends ContextWrapper
	{
		private PackageManagerWrapper packageManager;

		public PluginContextWrapper(Context base, int vUid)
		{
			super(base);
			packageManager = new PackageManagerWrapper(base, vUid);
		}

		@Override
		public PackageManager getPackageManager()
		{
			return packageManager;
		}
	}
}
