/*
 * Hosts one fragment under a toolbar, with the fragment and title supplied by subclasses. On a
 * fresh start the fragment is created and added under a fixed tag. After recreation the restored
 * fragment is found by that tag rather than added a second time.
 */
package com.zenralix.sticker.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.zenralix.sticker.R;

public abstract class LBEContainerActivity extends LBEActivity {
    private Toolbar toolbar;
    private Fragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must follow setSupportActionBar, because setActionBarTitle does nothing while
        // getSupportActionBar returns null.
        setActionBarTitle(getToolbarTitle());

        if (savedInstanceState == null) {
            contentFragment = createFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, contentFragment, "single_fragment").commit();
        } else {
            contentFragment = getSupportFragmentManager().findFragmentByTag("single_fragment");
        }
    }

    public Fragment getContentFragment() {
        return contentFragment;
    }

    protected abstract Fragment createFragment();

    protected abstract String getToolbarTitle();
}
