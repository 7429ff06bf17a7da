/*
 * Answers wifi scanner service calls locally. getMessenger returns a new Messenger over one
 * Handler on the main looper, and getAvailableChannels returns a bundle with an empty channel list
 * for every band.
 */
package com.zenralix.doubleagent;

import Reflection.android.net.wifi.WifiScanner;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.zenralix.sticker.stub.WifiScannerStub;

import java.util.ArrayList;

public final class WifiScannerService extends WifiScannerStub {
    public static final String SERVICE_NAME = "wifiscanner";

    /**
     * This plain Handler does not override handleMessage, so messages delivered through the
     * messenger reach the default handleMessage, which does nothing with them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public Messenger getMessenger() {
        // Each call makes a new Messenger, but every one of them wraps the same handler.
        return new Messenger(handler);
    }

    @Override
    public Bundle getAvailableChannels(int band) {
        Bundle bundle = new Bundle();
        // The extra key is read through the WifiScanner reflection mirror, and the band argument
        // has no effect on the empty list.
        bundle.putIntegerArrayList(WifiScanner.GET_AVAILABLE_CHANNELS_EXTRA.get(), new ArrayList<Integer>());
        return bundle;
    }
}
