package com.zenralix.sticker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Tells whether the device can unlock by fingerprint, for the "support_fingerprint" user
 * property. Reading it may throw SecurityException without the fingerprint permission.
 */
public class AccessManager {
    private static AccessManager instance;
    private final Context context;

    public static synchronized AccessManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccessManager(context.getApplicationContext());
        }
        return instance;
    }

    private AccessManager(Context context) {
        this.context = context;
    }

    /**
     * True when fingerprint hardware is present and a fingerprint is enrolled.
     */
    @SuppressWarnings("deprecation")
    public boolean isEnabled() {
        if (Build.VERSION.SDK_INT < 23
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            return false;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}
