package com.qq.e.ads.nativ;

import android.view.View;

/**
 * Stand-in for the GDT ad network SDK's native ad data (com.qq.e.ads.nativ.NativeADDataRef): one
 * ad as served by the stand-in NativeAD, with the members the app reads and the click and
 * exposure calls the app makes on it.
 */
public interface NativeADDataRef {

    String getTitle();

    String getDesc();

    String getIconUrl();

    String getImgUrl();

    boolean isAPP();

    int getAPPStatus();

    void onClicked(View view);

    void onExposured(View view);
}
