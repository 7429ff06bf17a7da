/*
 * Picks one transition strategy per process by SDK level, legacy below API 19, and forwards
 * beginDelayedTransition to it, passing null for a missing scene.
 */
package com.zenralix.sticker;

import android.os.Build;
import android.view.ViewGroup;

public class TransitionManagerCompat {

    private static TransitionStrategy impl;

    static {
        if (Build.VERSION.SDK_INT < 19) {
            impl = new LegacyTransitionImpl();
        } else {
            impl = new ModernTransitionImpl();
        }
    }

    public static void beginDelayedTransition(ViewGroup sceneRoot, Scene scene) {
        impl.beginDelayedTransition(sceneRoot, scene == null ? null : scene.mImpl);
    }
}
