/*
 * Hosts the emoticon settings screen: the container activity takes its fragment from
 * EmoticonSettingsFragment.newInstance with null arguments and its toolbar title from a string
 * resource.
 */
package com.zenralix.sticker.ui.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenralix.sticker.R;
import com.zenralix.sticker.base.LBEContainerActivity;

public class EmoticonManagementActivity extends LBEContainerActivity {
    @Override
    protected Fragment createFragment() {
        return EmoticonSettingsFragment.newInstance(null);
    }

    @Override
    protected String getToolbarTitle() {
        return getResources().getString(R.string.setting_emoticon_manage);
    }
}
