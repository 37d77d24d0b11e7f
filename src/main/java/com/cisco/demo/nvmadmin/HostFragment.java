/*
 * Preference screen for NVM on the host. The enable_nvm checkbox reflects whether an NPA profile
 * is registered and active, and toggling it asks the admin to enable or disable NVM. The
 * nvm_profile_imported checkbox is kept in step with hasNVMProfile() while hidden. The
 * profile-imported and profile-registered callbacks both resync the display, and container
 * creation is ignored.
 */
package com.cisco.demo.nvmadmin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.util.Log;
import android.view.View;

/**
 * Provides the NVMAdmin implementation of the preference screen, as well as handling
 * individual actions the administrator has requested, which are passed on
 * via the INVMAdmin interface.
 */
public class HostFragment extends NVMFragment {
  private static final String TAG = "nvm_admin";
  public static final String FRAGMENT_TAG = "host_fragment";

  @Override
  public void onNVMProfileImported() {
    syncDisplay();
  }

  @Override
  public void onNVMProfileRegistered() {
    syncDisplay();
  }

  @Override
  public void onContainerCreated() {
  }

  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  SharedPreferences.OnSharedPreferenceChangeListener onPreferencesChanged =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
          Log.i(TAG, "preference changed: key=" + key);
          try {
            // The checkbox is looked up for every preference change, but it is used only when the
            // key is enable_nvm.
            CheckBoxPreference enableHostNVMPref = (CheckBoxPreference)findPreference("enable_nvm");
            if ("enable_nvm".equals(key)) {
              boolean isEnable = sharedPreferences.getBoolean(key, false);
              if (isEnable) {
                // Enabling completes asynchronously; the checkbox is set immediately and corrected
                // later by syncDisplay when onNVMProfileRegistered fires.
                mAdmin.enableNVM(true);
                enableHostNVMPref.setChecked(true);
              } else {
                mAdmin.enableNVM(false);
                enableHostNVMPref.setChecked(false);
              }
            }
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
  };

  @Override
  public void onCreatePreferences(Bundle bundle, String rootKey) {
    setPreferencesFromResource(R.xml.prefs, rootKey);
  }

  private void syncDisplay() {
    Log.i(TAG, "syncDisplay isNPAActive=" + mAdmin.isNPAProfileRegistered(true) +
    " hasNVMProfile="+mAdmin.hasNVMProfile());
    CheckBoxPreference pref = (CheckBoxPreference)findPreference("enable_nvm");
    // Passing true means the box is checked only when the profile is both registered and active,
    // not just registered.
    pref.setChecked(mAdmin.isNPAProfileRegistered(true));
    pref = (CheckBoxPreference)findPreference("nvm_profile_imported");
    pref.setChecked(mAdmin.hasNVMProfile());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(onPreferencesChanged);
    Log.i(TAG, "container fragment: hasNVMProfile=" + mAdmin.hasNVMProfile());
    // Hidden before syncDisplay runs, so its checked state is still updated but never shown.
    findPreference("nvm_profile_imported").setVisible(false);
    syncDisplay();
  }

  @Override
  public void onDestroyView() {
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(onPreferencesChanged);
    super.onDestroyView();
  }
}
