package com.cisco.demo.nvmadmin;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Base of the preference screens: holds the INVMAdmin that the screen acts through, and is
 * registered with it for NVM events while the fragment lives.
 */
public abstract class NVMFragment extends PreferenceFragmentCompat implements INVMAdmin.Callback {
  protected INVMAdmin mAdmin;

  public void setNVMAdmin(INVMAdmin admin) {
    mAdmin = admin;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setNVMAdmin must be called before onCreate, or mAdmin is null here and registering throws.
    mAdmin.registerCallback(this);
  }

  @Override
  public void onDestroy() {
    // Unregisters before super.onDestroy, so no NVM event reaches the fragment as it is torn down.
    mAdmin.unregisterCallback(this);
    super.onDestroy();
  }
}
