/*
 * Fans each engine callback out to a list of ServiceEventListener objects, and since it is a
 * ServiceEventListener itself, it can be handed to any code that expects a single listener.
 * Notifications reach the registered listeners in the order they were added. Queries walk the same
 * order and stop early, except isProcessAllowed, which turns true as soon as any listener allows
 * the process. Registration and dispatch can run on different threads without a lock, because the
 * list copies itself on every change.
 */
package com.zenralix.doubleagent.service;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every registered listener. A query takes the first listener's answer that
 * is not null or 0.
 */
public class CallbackDispatcher implements ServiceEventListener {
    /**
     * Iteration works on the array as it stood when the loop began, so a listener added during a
     * dispatch is first called on the next event.
     */
    private final CopyOnWriteArrayList<ServiceEventListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ServiceEventListener listener) {
        // A null listener is dropped here, so the loops below never meet a null element.
        if (null != listener) {
            // addIfAbsent compares with equals, so registering the same listener twice still gives
            // one call per event.
            listeners.addIfAbsent(listener);
        }
    }

    @Override
    public void onPackageStateChanged(String packageName, boolean foreground) {
        // A listener that throws ends this loop, and the listeners after it are not told of the
        // event.
        for (ServiceEventListener listener : listeners) {
            listener.onPackageStateChanged(packageName, foreground);
        }
    }

    @Override
    public void onEvent(int userId, Map parameters) {
        for (ServiceEventListener listener : listeners) {
            listener.onEvent(userId, parameters);
        }
    }

    @Override
    public void onProcessStateChanged(int uid, int pid, String packageName, String action) {
        for (ServiceEventListener listener : listeners) {
            listener.onProcessStateChanged(uid, pid, packageName, action);
        }
    }

    @Override
    public int getPackageIcon(String targetPackageName) {
        // Zero stands for no answer. With listeners returning 0 and then 42, the result is 42, and
        // any listener after that is not asked.
        for (ServiceEventListener listener : listeners) {
            int icon = listener.getPackageIcon(targetPackageName);
            if (icon != 0) {
                return icon;
            }
        }
        return 0;
    }

    @Override
    public void onProcessAttached(String targetPackageName) {
        for (ServiceEventListener listener : listeners) {
            listener.onProcessAttached(targetPackageName);
        }
    }

    @Override
    public void onPackageLaunched(String targetPackageName) {
        for (ServiceEventListener listener : listeners) {
            listener.onPackageLaunched(targetPackageName);
        }
    }

    @Override
    public void onPackageDead(String targetPackageName) {
        for (ServiceEventListener listener : listeners) {
            listener.onPackageDead(targetPackageName);
        }
    }

    @Override
    public String getDeviceId() {
        // Null means no answer here, as 0 does for the int queries. An empty list yields null.
        for (ServiceEventListener listener : listeners) {
            String deviceId = listener.getDeviceId();
            if (null != deviceId) {
                return deviceId;
            }
        }
        return null;
    }

    @Override
    public void onPackageMarkedLaunched(String packageName) {
        for (ServiceEventListener listener : listeners) {
            listener.onPackageMarkedLaunched(packageName);
        }
    }

    @Override
    public boolean isProcessAllowed(int uid, String processName, String packageName) {
        // Logical OR across the listeners: one true is enough, and with no listeners registered
        // the result is false.
        for (ServiceEventListener listener : listeners) {
            if (listener.isProcessAllowed(uid, processName, packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onInstallReferrer(int uid, ComponentName receiverComponent, Intent intent) {
        for (ServiceEventListener listener : listeners) {
            listener.onInstallReferrer(uid, receiverComponent, intent);
        }
    }

    @Override
    public int getVersion() {
        for (ServiceEventListener listener : listeners) {
            // Same first-non-zero rule as getPackageIcon, so a listener that reports version 0
            // defers to the next one.
            int version = listener.getVersion();
            if (version != 0) {
                return version;
            }
        }
        return 0;
    }

    @Override
    public void onServiceStopped(ComponentName componentName) {
        for (ServiceEventListener listener : listeners) {
            listener.onServiceStopped(componentName);
        }
    }

    @Override
    public void onServiceBroughtToFront(ComponentName componentName) {
        for (ServiceEventListener listener : listeners) {
            listener.onServiceBroughtToFront(componentName);
        }
    }

    @Override
    public void onComponentStarted(ComponentName componentName) {
        for (ServiceEventListener listener : listeners) {
            listener.onComponentStarted(componentName);
        }
    }

    @Override
    public void onConnected() {
        for (ServiceEventListener listener : listeners) {
            listener.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        for (ServiceEventListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    @Override
    public void onActivityLaunched(ComponentName componentName) {
        for (ServiceEventListener listener : listeners) {
            listener.onActivityLaunched(componentName);
        }
    }

    @Override
    public String getHomeAction() {
        // Listener order decides which action wins when two listeners both return one.
        for (ServiceEventListener listener : listeners) {
            String action = listener.getHomeAction();
            if (null != action) {
                return action;
            }
        }
        return null;
    }
}
