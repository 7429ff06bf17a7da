package com.zenralix.doubleagent.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Passes connectivity changes of the device on to the virtual users.
 */
public class NetworkHelper {
    private final DAActivityManagerService service;

    public NetworkHelper(DAActivityManagerService service) {
        this.service = service;
    }

    public void start() {
        service.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isInitialStickyBroadcast()) {
                    service.broadcastSystemEvent(false);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Sends the current connectivity state to one package of a user. */
    public void updateProcess(String packageName, int vuid) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.setPackage(packageName);
        service.sendBroadcastAsUser(vuid, intent);
    }
}
