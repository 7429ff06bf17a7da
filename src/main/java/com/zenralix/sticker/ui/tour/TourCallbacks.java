/*
 * Start and end hooks that SplashActivity.fadeInView calls around its fade.
 */
package com.zenralix.sticker.ui.tour;

public interface TourCallbacks {

    public interface AnimationCallback {

        void onStart();

        void onEnd();
    }
}
