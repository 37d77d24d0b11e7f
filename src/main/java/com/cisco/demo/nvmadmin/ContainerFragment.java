/*
 * Preference screen for the container. The provision_container checkbox mirrors
 * mAdmin.hasContainer(), and toggling it asks the admin to create or remove the container. Two
 * click-only preferences forward requests to install or remove a container app. The change
 * listener is registered when the view is created and unregistered when it is destroyed. Of the
 * admin callbacks, only onContainerCreated resyncs the checkbox; the two profile callbacks just
 * log.
 */
package com.cisco.demo.nvmadmin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.util.Log;
import android.view.View;

/**
 * Provides the NVMAdmin implementation of the preference screen, as well as handling
 * individual actions the administrator has requested, which are passed on
 * via the INVMAdmin interface.
 */
public class ContainerFragment extends NVMFragment {
  private static final String TAG = "nvm_admin";
  public static final String FRAGMENT_TAG = "container_fragment";

  @Override
  public void onNVMProfileImported() {
    Log.e(TAG, "onNVMProfileImported in ContainerFragment not handled");
  }

  @Override
  public void onNVMProfileRegistered() {
    Log.e(TAG, "onNVMProfileRegistered in ContainerFragment not handled");
  }

  @Override
  public void onContainerCreated() {
    syncDisplay();
  }
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * Listens to the fragment's shared preferences. It acts only on provision_container, and any
   * exception from the admin calls is rethrown wrapped in a RuntimeException.
   */
  SharedPreferences.OnSharedPreferenceChangeListener onPreferencesChanged =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
          Log.i(TAG, "preference changed: key=" + key);
          try {
            // The value is read as a boolean, defaulting to false, for every key before the key is
            // checked.
            boolean isEnable = sharedPreferences.getBoolean(key, false);
            if ("provision_container".equals(key)) {
              CheckBoxPreference pref = (CheckBoxPreference)findPreference(key);
              if (isEnable) {
                // Container creation finishes asynchronously. The checkbox is set at once, and
                // onContainerCreated later resyncs it from hasContainer().
                mAdmin.createContainer();
                pref.setChecked(true);
              } else {
                mAdmin.removeContainer();
                pref.setChecked(false);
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

  /**
   * Copies the admin's container state onto the checkbox. It needs the preferences already
   * inflated, so it runs from onViewCreated or later.
   */
  private void syncDisplay() {
    Log.i(TAG, "containerFragment syncDisplay hasContainer=" + mAdmin.hasContainer());
    CheckBoxPreference pref = (CheckBoxPreference)findPreference("provision_container");
    pref.setChecked(mAdmin.hasContainer());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Registered on each view creation and unregistered in onDestroyView.
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(onPreferencesChanged);
    Log.i(TAG, "container fragment: hasNVMProfile=" + mAdmin.hasNVMProfile());
    syncDisplay();

    Preference preference = findPreference("install_container_app");
    // Returning true marks the click as handled.
    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Log.i(TAG, "clicked install_container_app");
        mAdmin.requestInstallContainerApp();
        return true;
      }
    });
    preference = findPreference("remove_container_app");
    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Log.i(TAG, "clicked remove_container_app");
        mAdmin.requestRemoveContainerApp();
        return true;
      }
    });
  }

  @Override
  public void onDestroyView() {
    // The listener is removed before the view goes away, matching its registration in
    // onViewCreated. The hosting activity must be an NvmAdminActivity for the title reset cast to
    // succeed.
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(onPreferencesChanged);
    super.onDestroyView();
    ((NvmAdminActivity)getActivity()).resetTitle();
  }
}
