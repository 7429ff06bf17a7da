package com.qq.e.ads.nativ;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the GDT ad network SDK's native ad loader (com.qq.e.ads.nativ.NativeAD), which
 * can't be had. It fetches nothing: it serves the ads registered on it for a placement id
 * (register), and answers onNoAD as the real SDK does when the network has no ad to fill.
 */
public class NativeAD {

    /**
     * The error code passed to onNoAD when there is no ad for the placement.
     */
    public static final int ERROR_NO_AD = 5004;

    private static final Map<String, List<NativeADDataRef>> registered = new HashMap<>();

    private final String placementId;
    private final NativeAdListener listener;

    public NativeAD(Context context, String appId, String placementId, NativeAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * Makes the ad available to loads for this placement id.
     */
    public static synchronized void register(String placementId, NativeADDataRef ad) {
        List<NativeADDataRef> ads = registered.get(placementId);
        if (ads == null) {
            ads = new ArrayList<>();
            registered.put(placementId, ads);
        }
        ads.add(ad);
    }

    public static synchronized void clear() {
        registered.clear();
    }

    /**
     * Answers the listener with up to count registered ads, or with onNoAD.
     */
    public void loadAD(int count) {
        List<NativeADDataRef> result = new ArrayList<>();
        synchronized (NativeAD.class) {
            List<NativeADDataRef> ads = registered.get(placementId);
            if (ads != null) {
                for (int i = 0; i < ads.size() && i < count; i++) {
                    result.add(ads.get(i));
                }
            }
        }
        if (result.isEmpty()) {
            listener.onNoAD(ERROR_NO_AD);
        } else {
            listener.onADLoaded(result);
        }
    }

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> list);

        void onNoAD(int errorCode);

        void onADStatusChanged(NativeADDataRef ad);

        void onADError(NativeADDataRef ad, int errorCode);
    }
}
