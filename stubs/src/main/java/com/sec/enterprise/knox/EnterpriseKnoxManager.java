// Stand-in for the Samsung Knox SDK's entry point: reports the device's Knox SDK version and hands
// out the in-memory containers of the KnoxContainerManager stand-in.
package com.sec.enterprise.knox;

import android.content.Context;

import com.sec.enterprise.knox.container.KnoxContainerManager;

public class EnterpriseKnoxManager {
  /** Declared in ascending order, as the app compares versions by ordinal. */
  public enum EnterpriseKnoxSdkVersion {
    KNOX_ENTERPRISE_SDK_VERSION_2_6,
    KNOX_ENTERPRISE_SDK_VERSION_2_7,
    KNOX_ENTERPRISE_SDK_VERSION_2_8,
  }

  /** The version the device reports; an older device reports an older one. */
  public static EnterpriseKnoxSdkVersion deviceVersion = EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_8;
  private static final EnterpriseKnoxManager sInstance = new EnterpriseKnoxManager();

  public static EnterpriseKnoxManager getInstance() {
    return sInstance;
  }

  public EnterpriseKnoxSdkVersion getVersion() {
    return deviceVersion;
  }

  public KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
    return KnoxContainerManager.get(containerId);
  }
}
