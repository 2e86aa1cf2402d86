/*
 * A preference screen built from the setting_notification XML; PreferenceFragment stores each
 * change itself.
 */
package com.dorravio.simchanger.app;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dorravio.simchanger.R;

/**
 * The out-of-range notification switch and its sound switch, stored in the default shared
 * preferences under the keys that Settings reads.
 */
public class SettingNotificationFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which sets up the preference manager the XML is inflated
        // into.
        addPreferencesFromResource(R.xml.setting_notification);
    }
}
