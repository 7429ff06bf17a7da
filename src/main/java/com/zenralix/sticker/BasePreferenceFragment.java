/*
 * Hosts a framework preference hierarchy inside a support-library fragment by driving a
 * reflectively built PreferenceManager through the fragment lifecycle. onCreate builds the
 * manager, onCreateView supplies the ListView, and onActivityCreated binds the current screen into
 * it. addPreferencesFromResource can rebind later when the screen changes. onStop and onDestroy
 * forward the matching dispatch calls to the manager. Every manager call goes through invoke,
 * which returns null until the manager exists.
 */
package com.zenralix.sticker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support-library Fragment that holds a framework preference hierarchy in a list, as
 * android.preference.PreferenceFragment does for framework fragments. PreferenceManager's
 * constructor and its inflate, bind and dispatch members are hidden platform API, so they are
 * reached by reflection.
 */
public class BasePreferenceFragment extends Fragment {
    /**
     * Request codes PreferenceManager may use for activities it starts.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    /**
     * Built once in onCreate. Until then invoke returns null, so findPreference gives null and
     * addPreferencesFromResource changes nothing.
     */
    private PreferenceManager preferenceManager;
    /**
     * Set only between onCreateView and onDestroyView. bindPreferences skips binding while it is
     * null, so a screen added in onCreate is stored by the manager and bound later in
     * onActivityCreated.
     */
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The (Activity, int) constructor is not public, so it is looked up and opened by
            // reflection.
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            preferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            // A failure stops creation here instead of leaving the manager null, which invoke
            // would quietly treat as not yet created.
            throw new IllegalStateException("PreferenceManager unavailable", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        // Uses the platform's standard list id, so lookups by android.R.id.list reach this view.
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both the activity and the list exist now, so a screen added earlier is shown here.
        bindPreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dispatch method takes no arguments, hence the empty parameter-type array.
        invoke("dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so any later bind finds no list and does nothing.
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invoke("dispatchActivityDestroy", new Class<?>[0]);
    }

    /**
     * Inflates the XML resource and adds its preferences to the current hierarchy.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // Inflates into the current screen, which is null on the first call, so repeated calls
        // build up one hierarchy.
        PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        // setPreferences reports whether the screen changed. Comparing with Boolean.TRUE also
        // covers the null that invoke returns before onCreate.
        Object changed = invoke("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        if (Boolean.TRUE.equals(changed) && screen != null) {
            bindPreferences();
        }
    }

    /**
     * Null when no preference of the hierarchy has the key.
     */
    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen != null ? screen.findPreference(key) : null;
    }

    private PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && listView != null) {
            try {
                // bind is hidden as well, so it is opened the same way and looked up again on
                // every call.
                Method bind = PreferenceScreen.class.getDeclaredMethod("bind", ListView.class);
                bind.setAccessible(true);
                bind.invoke(screen, listView);
            } catch (Exception e) {
                throw new IllegalStateException("PreferenceScreen.bind unavailable", e);
            }
        }
    }

    /**
     * The parameter types must match the hidden signature exactly. Primitive results come back
     * boxed, and any lookup or invocation failure becomes an IllegalStateException naming the
     * method.
     */
    private Object invoke(String name, Class<?>[] types, Object... args) {
        if (preferenceManager == null) {
            return null;
        }
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (Exception e) {
            throw new IllegalStateException("PreferenceManager." + name + " unavailable", e);
        }
    }
}
