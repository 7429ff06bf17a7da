/*
 * Starts a stub process and reports its pid through a ContentProvider call. Calling this provider
 * makes the platform bring up the provider's process, call() blocks until that process's
 * configuration is checked, and then it returns the pid. The data methods do nothing.
 */
package com.zenralix.doubleagent.service.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.zenralix.doubleagent.ProxyIntentUtils;
import com.zenralix.doubleagent.VirtualSettings;

/**
 * Stub providers, one per stub process (P<n> runs in ":P<n>", authority
 * Constants.STUB_AUTHORITY_PREFIX + n). Calling one brings its process up; the call returns once
 * the process has fetched its configuration from the service (VirtualSettings.verifyProcessConfig).
 */
public class StubProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returning true tells the platform the provider loaded. No setup is needed here because
        // all the work happens in call().
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (ProxyIntentUtils.METHOD_START.equals(method)) {
            // This runs before the reply is built, so the caller does not get a pid until the
            // process is configured.
            VirtualSettings.verifyProcessConfig(getContext().getApplicationContext());
            Bundle result = new Bundle();
            // The caller reads the pid under the key "pid" to know which process it just started.
            result.putInt("pid", Process.myPid());
            return result;
        }
        // Any other method falls to the platform default, which returns null.
        return super.call(method, arg, extras);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The stub holds no data, so every data method returns null or zero.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The subclasses add no code. Being distinct classes is what lets each be declared as a
     * separate provider.
     */
    public static class P0 extends StubProvider {
    }

    public static class P1 extends StubProvider {
    }

    public static class P2 extends StubProvider {
    }

    public static class P3 extends StubProvider {
    }

    public static class P4 extends StubProvider {
    }

    public static class P5 extends StubProvider {
    }

    public static class P6 extends StubProvider {
    }

    public static class P7 extends StubProvider {
    }

    public static class P8 extends StubProvider {
    }

    public static class P9 extends StubProvider {
    }
}
