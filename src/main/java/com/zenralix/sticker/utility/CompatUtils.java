package com.zenralix.sticker.utility;

import android.content.Context;
import android.support.v4.app.LoaderManager;

/**
 * Argument checks of the presenters: each gives back its argument, or throws
 * NullPointerException when it is null.
 */
public class CompatUtils {

    public static <T> T checkNotNull(T reference) {
        return checkNotNull(reference, null);
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static <T> T requireNonNull(T reference) {
        return checkNotNull(reference);
    }

    public static LoaderManager getLoaderManager(LoaderManager loaderManager) {
        return checkNotNull(loaderManager, "Loader manager can not be null");
    }

    /** The application context of the given one, so that a holder keeps no activity alive. */
    public static Context getAppContext(Context context) {
        return checkNotNull(context, "A context can not be null").getApplicationContext();
    }
}
