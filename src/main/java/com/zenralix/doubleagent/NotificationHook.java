/*
 * Rewrites notification calls to the "notification" system service so they are posted under the
 * host's package, with ids and tags from NotificationStore records. The enqueue hooks wrap the
 * Notification through NotificationHelper and then branch on the package's hookMode. For an
 * unknown package, mode 0 and mode 1 (which unwraps again), a record is created whose id and tag
 * replace the app's. Any other mode ends the call with the app's id as result. afterInvoke puts
 * the app's id back into the returned id array. The cancel hooks find the record by the app's
 * package, id and tag.
 */
package com.zenralix.doubleagent;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import com.zenralix.doubleagent.client.DAClientManager;
import com.zenralix.doubleagent.client.NotificationHelper;
import com.zenralix.doubleagent.client.NotificationStore;
import com.zenralix.doubleagent.client.PackageManagerClient;
import com.zenralix.doubleagent.service.DANotificationRecord;
import com.zenralix.doubleagent.service.DAPackage;

import java.lang.reflect.Method;

public class NotificationHook extends HookManager {
	public static final String NOTIFICATION_SERVICE = "notification";

	protected NotificationHook(Context context, IInterface base) {
		super(context, base, NOTIFICATION_SERVICE);
	}

	@Override
	protected void registerHooks() {
		methodHooks.put("enqueueNotification", new EnqueueNotificationHook());
		methodHooks.put("cancelNotification", new CancelNotificationHook());
		methodHooks.put("cancelAllNotifications", new CancelAllNotificationsHook());
		methodHooks.put("enqueueToast", BaseInvocationHandler.passThrough());
		methodHooks.put("cancelToast", BaseInvocationHandler.passThrough());
		methodHooks.put("enqueueNotificationWithTag", 
				new EnqueueNotificationWithTagHook());
		methodHooks.put("enqueueNotificationWithTagPriority",
				new EnqueueNotificationWithTagHook());
		methodHooks.put("cancelNotificationWithTag",
				new CancelNotificationWithTagHook());
		methodHooks.put("areNotificationsEnabledForPackage",
				BaseInvocationHandler.passThrough());
		if ("samsung".equalsIgnoreCase(Build.BRAND) || 
				"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
			methodHooks.put("removeEdgeNotification", BaseInvocationHandler.passThrough());
		}
	}

	@Override
	protected boolean isEnabled() {
		return true;
	}

	private static class EnqueueNotificationHook extends BaseInvocationHandler {
		/**
		 * appId is the app's own id and systemId the id sent to the service. Both are fields set
		 * in beforeInvoke and read in afterInvoke, so they hold the values of the latest call on
		 * this handler.
		 */
		private int appId;
		private int systemId;

		@Override
		protected boolean beforeInvoke(Object proxy, Method method,
				Object[] args, Context context) {
			if (args != null) {
				// Matches a (package, id, Notification) layout. Any other layout goes to the
				// parent handler unchanged.
				if (args[0] instanceof String && args[1] instanceof Integer
						&& args[2] instanceof Notification) {
					String packageName = (String) args[0];
					appId = (Integer) args[1];
					systemId = appId;
					Notification notification = (Notification) args[2];

					// The service gets the context's package, while packageName keeps the app's
					// package for wrapping and for the record.
					args[0] = context.getPackageName();
					// 确认有效性
					if (notification != null) {
						// The new scheme wraps with package and notification only. The old one
						// also passes the app id and a null tag.
						if (Constants.USE_NEW_NOTIFICATION) {
							args[2] = NotificationHelper.wrapNotification(
									context, packageName,
									(Notification) args[2], false);
						} else {
							args[2] = NotificationHelper.wrapNotification(
									context, packageName, appId, null,
									notification, false);
						}
					}

					DAPackage pkg = PackageManagerClient.getInstance()
							.getPackage(packageName);
					// A package unknown to PackageManagerClient is treated as mode 0. For example,
					// app id 1 may be sent as record id 1005, with systemId following so
					// afterInvoke can map it back.
					if (pkg == null || pkg.hookMode == 0) {
						DANotificationRecord record = NotificationStore
								.getInstance()
								.createRecord(
										packageName,
										appId,
										null,
										Constants.USE_NEW_NOTIFICATION ? (Notification) args[2]
												: null, null, null);
						if (record != null) {
							args[1] = record.id;
							systemId = record.id;
						}
					} else if (pkg.hookMode == 1) {
						// Mode 1 undoes the wrapping done above before the record is stored and
						// the notification is sent.
						args[2] = NotificationHelper
								.unwrapNotification((Notification) (args[2]));

						DANotificationRecord record = NotificationStore
								.getInstance()
								.createRecord(
										packageName,
										appId,
										null,
										Constants.USE_NEW_NOTIFICATION ? (Notification) args[2]
												: null, null, null);
						if (record != null) {
							args[1] = record.id;
							systemId = record.id;
						}
					} else {
						// Any other hookMode ends the call with true and the app's own id as
						// result.
						setResult(new int[] { appId });
						return true;
					}

					// With USE_NEW_NOTIFICATION the record already holds the notification, and the
					// call likewise ends here with the app's id.
					if (Constants.USE_NEW_NOTIFICATION) {
						setResult(new int[] { appId });
						return true;
					}
				}
			}
			return super.beforeInvoke(proxy, method, args, context);
		}

		@Override
		protected Object afterInvoke(Object proxy, Method method,
				Object[] args, Object result, Context context) {
			if (args != null) {
				// If the first element of the int[] argument equals systemId, it is set back to
				// appId. An index of 0 or -1 leaves the array untouched.
				int idArrayIndex = indexOfArg(args, int[].class, 0);
				if (idArrayIndex > 0) {
					int[] idArray = (int[]) args[idArrayIndex];
					if (idArray != null && idArray.length > 0
							&& idArray[0] == systemId)
						idArray[0] = appId;
				}
			}
			return super.afterInvoke(proxy, method, args, result, context);
		}
	}

	private static class EnqueueNotificationWithTagHook extends
			BaseInvocationHandler {
		private int appId;
		private int systemId;

		@Override
		protected boolean beforeInvoke(Object proxy, Method method,
				Object[] args, Context context) {
			if (args != null) {
				int notificationIndex = indexOfArg(args, Notification.class, 0);
				// Tag and id are read from the two arguments just before the Notification. For
				// example, a Notification at index 4 gives the tag at 2 and the id at 3. An index
				// of 0 or less skips this block.
				if (notificationIndex > 0) {
					String tag = (String) args[notificationIndex - 2];
					appId = (Integer) args[notificationIndex - 1];
					systemId = appId;
					Notification notification = (Notification) args[notificationIndex];

					String packageName = (String) args[0];
					if (notification != null) {
						if (Constants.USE_NEW_NOTIFICATION) {
							args[notificationIndex] = NotificationHelper
									.wrapNotification(context, packageName,
											notification, false);
						} else {
							args[notificationIndex] = NotificationHelper
									.wrapNotification(context, packageName,
											appId, tag, notification, false);
						}
					}

					DAPackage pkg = PackageManagerClient.getInstance()
							.getPackage(packageName);
					if (pkg == null || pkg.hookMode == 0) {
						DANotificationRecord record = NotificationStore
								.getInstance()
								.createRecord(
										packageName,
										appId,
										tag,
										Constants.USE_NEW_NOTIFICATION ? (Notification) args[notificationIndex]
												: null, null, null);
						if (record != null) {
							// The record's tag and id replace the app's, so the service stores the
							// notification under the record's key.
							args[notificationIndex - 2] = record.tag;
							args[notificationIndex - 1] = record.id;
							systemId = record.id;
						}
					} else if (pkg.hookMode == 1) {
						args[notificationIndex] = NotificationHelper
								.unwrapNotification((Notification) (args[notificationIndex]));

						DANotificationRecord record = NotificationStore
								.getInstance()
								.createRecord(
										packageName,
										appId,
										tag,
										Constants.USE_NEW_NOTIFICATION ? (Notification) args[notificationIndex]
												: null, null, null);
						if (record != null) {
							args[notificationIndex - 2] = record.tag;
							args[notificationIndex - 1] = record.id;
							systemId = record.id;
						}
					} else {
						setResult(new int[] { appId });
						return true;
					}
					if (Constants.USE_NEW_NOTIFICATION) {
						setResult(new int[] { appId });
						return true;
					}
				}
				// From JELLY_BEAN_MR2 the second argument is also set to the context's package.
				// This happens even when no Notification argument was found.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					args[1] = context.getPackageName();
				}
				args[0] = context.getPackageName();
			}
			return super.beforeInvoke(proxy, method, args, context);
		}

		@Override
		protected Object afterInvoke(Object proxy, Method method,
				Object[] args, Object result, Context context) {
			if (args != null) {
				int idArrayIndex = indexOfArg(args, int[].class, 0);
				if (idArrayIndex > 0) {
					int[] idArray = (int[]) args[idArrayIndex];
					if (idArray != null && idArray.length > 0
							&& idArray[0] == systemId)
						idArray[0] = appId;
				}
			}
			return super.afterInvoke(proxy, method, args, result, context);
		}
	}
	
	private static class CancelNotificationHook extends BaseInvocationHandler {
		@Override
		protected boolean beforeInvoke(Object proxy, Method method,
				Object[] args, Context context) {
			// Needs at least package and id. The package becomes the context's. The id becomes the
			// record's when one matches the app's package and id with a null tag; otherwise the
			// app's id is sent as is.
			if (args != null && args.length > 1) {
				if (args[0] instanceof String && args[1] instanceof Integer) {
					String pkg = (String) args[0];
					int appId = (Integer) args[1];
					
					args[0] = context.getPackageName();
					DANotificationRecord record = NotificationStore
							.getInstance().findRecord(pkg, appId, null);
					if (record != null)
						args[1] = record.id;
				}
			}
			return super.beforeInvoke(proxy, method, args, context);
		}
	}

	private static class CancelAllNotificationsHook extends
			BaseInvocationHandler {

		@Override
		protected boolean beforeInvoke(Object proxy, Method method,
				Object[] args, Context context) {
			boolean intercept;
			// A String first argument is treated as the app's package. All its records are removed
			// from NotificationStore and the call ends with true and a null result.
			if (args != null && args.length > 0 && args[0] instanceof String) {
				String packageName = (String) args[0];
				NotificationStore.getInstance().removePackage(packageName);
				intercept = true;
				setResult(null);
			} else {
				intercept = super.beforeInvoke(proxy, method, args, context);
			}
			return intercept;
		}
	}

	private static class CancelNotificationWithTagHook extends
			BaseInvocationHandler {

		@Override
		protected boolean beforeInvoke(Object proxy, Method method,
				Object[] args, Context context) {
			// Requires package, tag and id at positions 0 to 2. A null tag is accepted, but any
			// other type mismatch sends the arguments on unchanged.
			if (args != null && args.length > 2) {
				if (!(args[0] instanceof String)
						|| (args[1] != null && !(args[1] instanceof String))
						|| !(args[2] instanceof Integer)) {
					return super.beforeInvoke(proxy, method, args, context);
				}

				String pkg = (String) args[0];
				String tag = (String) args[1];
				int appId = (Integer) args[2];

				args[0] = context.getPackageName();
				DANotificationRecord record = NotificationStore.getInstance()
						.findRecord(pkg, appId, tag);
				// Without a matching record, only the package is replaced and the app's tag and id
				// go to the service.
				if (record != null) {
					args[1] = record.tag;
					args[2] = record.id;
					/* xiaomi */
					if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
						// On Xiaomi devices, cancelRecord is also called for the current uid and
						// the app's package, with a null tag and id 0.
						NotificationStore.getInstance().cancelRecord(DAClientManager.getUid(),
								pkg, null, 0);
					}
				}
			}
			return super.beforeInvoke(proxy, method, args, context);
		}
	}
}
