/*
 * Base activity for the app's screens. onCreate can flatten the action bar shadow and caches the
 * name of the default preferences file. Requests for that file are served from a shared store
 * instead of the framework. Start and stop are reported to a tracker, and the home button finishes
 * the screen.
 */
package com.zenralix.sticker.base;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.zenralix.sticker.ActivityTracker;
import com.zenralix.sticker.PreferenceHelper;
import com.zenralix.sticker.utility.PreferenceStore;

public class LBEActivity extends AppCompatActivity {

    /**
     * Name of the default preferences file. Each requested name is compared against it, and a
     * match bypasses the framework lookup.
     */
    private String sharedPrefsName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Action bar elevation exists only from Lollipop on, so older releases skip this. A
        // subclass whose allowsElevation returns false gets a flat bar.
        if (!allowsElevation() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setElevation(0f);
            }
        }
        sharedPrefsName = PreferenceHelper.getPreferenceManager(this, 100).getSharedPreferencesName();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // The framework can ask for preferences before onCreate has filled the cached name, so the
        // name is resolved here on demand.
        if (TextUtils.isEmpty(sharedPrefsName)) {
            sharedPrefsName = PreferenceHelper.getPreferenceManager(this, 100).getSharedPreferencesName();
        }
        // The app's default preferences are served from the shared store
        if (TextUtils.equals(sharedPrefsName, name)) {
            return PreferenceStore.getPreferences();
        }
        return super.getSharedPreferences(name, mode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onStop(this);
    }

    /**
     * Override to return false to remove the action bar shadow in onCreate.
     */
    public boolean allowsElevation() {
        return true;
    }

    /**
     * Installs the screen's toolbar as its action bar.
     */
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            // Shows the up arrow without the app icon. Pressing it reaches onOptionsItemSelected,
            // which finishes the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
