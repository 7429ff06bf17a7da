/*
 * Forces location update requests to the "location" system service onto the fused provider, while
 * the app's listener still sees the provider it asked for. RequestUpdatesHook rewrites the request
 * and puts the context's package name into a trailing String argument. When the provider was
 * changed, it also swaps the listener for a ListenerWrapper that relabels each delivered Location.
 * RemoveUpdatesHook looks up that wrapper and passes it instead, so the service is given the
 * registration it holds. The two hooks share listenerWrappers and synchronize on it. Which methods
 * are hooked depends on the API level, with a separate table for release 4.1.2.
 */
package com.zenralix.doubleagent;

import Reflection.android.location.LocationRequest;
import Reflection.android.location.LocationRequestL;

import android.content.Context;
import android.location.ILocationListener;
import android.location.Location;
import android.os.Build;
import android.os.IInterface;
import android.os.IRemoteCallback;
import android.os.RemoteException;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationHook extends HookManager {
	public static final String LOCATION_SERVICE = "location";
	public static final String FUSED_PROVIDER = "fused";
	public static final String NETWORK_PROVIDER = "network";
	public static final String PASSIVE_PROVIDER = "passive";

	/**
	 * Holds one wrapper per app listener. An entry is added on request and dropped on removal.
	 * Only listeners whose provider was switched to fused are entered.
	 */
	private Map<ILocationListener, ListenerWrapper> listenerWrappers = new HashMap<ILocationListener, ListenerWrapper>();

	// Reports locations under the provider the app originally requested
	private static class ListenerWrapper extends ILocationListener.Stub {
		private ILocationListener listener;
		/**
		 * RequestUpdatesHook overwrites this when the same listener is registered again with
		 * another provider.
		 */
		private String provider;

		public ListenerWrapper(ILocationListener listener, String provider) {
			this.listener = listener;
			this.provider = provider;
		}

		@Override
		public void onLocationChanged(List<Location> locations, IRemoteCallback onCompleteCallback)
				throws RemoteException {
			// Null lists and null entries are skipped. Each Location is relabelled in place before
			// forwarding. For example, a fused fix reaches an app that asked for "gps" labelled
			// "gps".
			if (locations != null)
				for (Location location : locations)
					if (location != null)
						location.setProvider(provider);
			listener.onLocationChanged(locations, onCompleteCallback);
		}

		@Override
		public void onProviderEnabledChanged(String provider, boolean enabled) throws RemoteException {
			listener.onProviderEnabledChanged(provider, enabled);
		}

		@Override
		public void onFlushComplete(int requestCode) throws RemoteException {
			listener.onFlushComplete(requestCode);
		}

	}

	protected LocationHook(Context context, IInterface base) {
		super(context, base, LOCATION_SERVICE);
	}

	@Override
	protected void registerHooks() {
		// M adds the test-provider methods to the LOLLIPOP set. LOLLIPOP adds the GPS measurement
		// and navigation listeners, and JELLY_BEAN_MR2 adds the GPS status listener. Below
		// JELLY_BEAN_MR1 none of these tiers applies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			methodHooks.put("requestLocationUpdates", new RequestUpdatesHook());
			methodHooks.put("removeUpdates", new RemoveUpdatesHook());
			methodHooks.put("requestGeofence", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("removeGeofence", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("getLastLocation", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("addGpsStatusListener", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("addGpsMeasurementsListener", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("addGpsNavigationMessageListener", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("addTestProvider", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("removeTestProvider", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("setTestProviderLocation", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("clearTestProviderLocation", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("setTestProviderEnabled", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("clearTestProviderEnabled", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("setTestProviderStatus", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("clearTestProviderStatus", BaseInvocationHandler.passThroughChecked());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			methodHooks.put("requestLocationUpdates", new RequestUpdatesHook());
			methodHooks.put("removeUpdates", new RemoveUpdatesHook());
			methodHooks.put("requestGeofence", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("removeGeofence", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("getLastLocation", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("addGpsStatusListener", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("addGpsMeasurementsListener", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("addGpsNavigationMessageListener", BaseInvocationHandler.passThroughChecked());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			methodHooks.put("requestLocationUpdates", new RequestUpdatesHook());
			methodHooks.put("removeUpdates", new RemoveUpdatesHook());
			methodHooks.put("requestGeofence", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("removeGeofence", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("getLastLocation", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("addGpsStatusListener", BaseInvocationHandler.passThroughChecked());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			methodHooks.put("requestLocationUpdates", new RequestUpdatesHook());
			methodHooks.put("removeUpdates", new RemoveUpdatesHook());
			methodHooks.put("requestGeofence", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("removeGeofence", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("getLastLocation", BaseInvocationHandler.passThroughChecked());
		}
		// This check runs after the tiers and applies only to API 16 with release string 4.1.2.
		// API 16 is below every tier, so on that release the older method names become checked
		// pass-throughs and neither custom hook is used.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && TextUtils.equals(Build.VERSION.RELEASE, "4.1.2")) {
			methodHooks.put("requestLocationUpdates", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("requestLocationUpdatesPI", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("removeUpdates", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("removeUpdatesPI", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("addProximityAlert", BaseInvocationHandler.passThroughChecked());
			methodHooks.put("getLastKnownLocation", BaseInvocationHandler.passThroughChecked());
		}
	}

	@Override
	protected boolean isEnabled() {
		return true;
	}

	private class RequestUpdatesHook extends BaseInvocationHandler {
		@Override
		protected boolean beforeInvoke(Object proxy, Method method, Object[] args, Context context) {
			// Stays null unless the provider is changed, and only a non-null value leads to
			// wrapping the listener.
			String origProvider = null;
			if (args != null && args.length > 0) {
				if (args[0] != null) {
					// A null Class means that reflection type is absent on this device. Both
					// checks test the same first argument.
					if (LocationRequestL.Class != null && LocationRequestL.Class.isAssignableFrom(args[0].getClass())) {
						LocationRequestL.mWorkSource.set(args[0], null);
						LocationRequestL.mHideFromAppOps.set(args[0], false);
					}
					if (LocationRequest.Class != null && LocationRequest.Class.isAssignableFrom(args[0].getClass())) {
						// Force the fused provider and remember the one that was asked for
						String provider = LocationRequest.mProvider.get(args[0]);
						// A request already on fused is left alone and its listener is not
						// wrapped. A "gps" request becomes "fused" with "gps" remembered.
						if (!TextUtils.equals(provider, FUSED_PROVIDER)) {
							LocationRequest.mProvider.set(args[0], FUSED_PROVIDER);
							origProvider = provider;
						}
					}
				}
				// A trailing String argument is replaced with the package name of the context
				// passed to the hook.
				if (args[args.length - 1] instanceof String) {
					args[args.length - 1] = context.getPackageName();
				}
				// The listener is taken from the second argument. A repeat registration reuses the
				// existing wrapper and only updates its provider, so one listener never has two
				// wrappers.
				if (origProvider != null && args[1] != null && args[1] instanceof ILocationListener) {
					synchronized (listenerWrappers) {
						ListenerWrapper listener = listenerWrappers
								.get(args[1]);
						if (listener == null) {
							listener = new ListenerWrapper((ILocationListener) args[1], origProvider);
							listenerWrappers.put((ILocationListener) args[1], listener);
						} else {
							listener.provider = origProvider;
						}
						args[1] = listener;
					}
				}
			}
			return super.beforeInvoke(proxy, method, args, context);
		}
	}

	private class RemoveUpdatesHook extends BaseInvocationHandler {
		@Override
		protected boolean beforeInvoke(Object proxy,
				Method method, Object[] args, Context context) {
			if (args != null && args.length > 0) {
				// Only a listener found in the map is swapped for its wrapper. Removing the entry
				// means a later request for that listener builds a new wrapper.
				if (args[0] != null && args[0] instanceof ILocationListener) {
					synchronized (listenerWrappers) {
						ListenerWrapper listener = listenerWrappers
								.remove(args[0]);
						if (listener != null)
							args[0] = listener;
					}
				}
				if (args[args.length - 1] instanceof String) {
					args[args.length - 1] = context.getPackageName();
				}
			}
			return super.beforeInvoke(proxy, method, args, context);
		}
	}
}
