/*
 * Checks PrefsStore under Robolectric in one pass: unset keys read as defaults, puts are read back
 * and reported to a change listener in order, a second init over the same context sees the stored
 * values, and remove restores the default. The later steps depend on the earlier writes, so the
 * assertions must stay in this order.
 */
package com.zenralix.sticker.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    @Test
    public void defaultsPutValuesAndListenersWork() {
        Context context = RuntimeEnvironment.getApplication();
        // init has to run before getInstance. The second init further down is what proves the
        // values come from SharedPreferences and not from the old instance's memory.
        PrefsStore.init(context);
        PrefsStore store = PrefsStore.getInstance();

        // Unset keys read as their ConfigFactory defaults.
        assertTrue(store.getBoolean("start_apps_when_boot_completed"));
        assertEquals(0, store.getInt("homepage_launch_count"));

        // The listener fills this list. The assertion after the two puts expects both entries
        // already there, so it passes only if the listener is called before each put returns, on
        // this thread.
        final List<String> heard = new ArrayList<>();
        store.addListener(new PrefsStore.OnChangeListener() {
            @Override
            public void onConfigChanged(PrefsStore.Value<?> config) {
                // the app's own start (DAApp) may still write its keys meanwhile, on threads of its own
                if (config.getKey().equals("homepage_launch_count") || config.getKey().equals("start_apps_when_boot_completed")) {
                    heard.add(config.getKey() + "=" + config.getValue());
                }
            }
        });
        store.putInt("homepage_launch_count", 3);
        store.putBoolean("start_apps_when_boot_completed", false);
        assertEquals(3, store.getInt("homepage_launch_count"));
        // Entries are key=value in put order: the int write first, then the boolean, joined by
        // List.toString with ", ". A third matching change here, or a reversed order, fails the
        // test.
        assertEquals("[homepage_launch_count=3, start_apps_when_boot_completed=false]", heard.toString());

        // A new instance reads the same SharedPreferences.
        PrefsStore.init(context);
        assertEquals(3, PrefsStore.getInstance().getInt("homepage_launch_count"));
        // The literal false is boxed to Boolean and compared with the boxed result of getBoolean.
        // This checks that the stored false overrides the true default checked at the start.
        assertEquals(false, PrefsStore.getInstance().getBoolean("start_apps_when_boot_completed"));

        // Removing a key brings its default back.
        PrefsStore.getInstance().remove("homepage_launch_count");
        // 0 is the same default asserted at the start, so this passes only if remove dropped the
        // stored 3.
        assertEquals(0, PrefsStore.getInstance().getInt("homepage_launch_count"));
    }
}
