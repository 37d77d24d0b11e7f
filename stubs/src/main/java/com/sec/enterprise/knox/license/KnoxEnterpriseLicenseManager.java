// Stand-in for the Samsung Knox SDK's Knox licence manager. It stands for the licence server, which
// is not here, so every activation is refused: the status broadcast always carries a failure.
package com.sec.enterprise.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {
  private static final int ERROR_NO_LICENSE_SERVER = 1;
  private final Context mContext;

  private KnoxEnterpriseLicenseManager(Context context) {
    mContext = context;
  }

  public static KnoxEnterpriseLicenseManager getInstance(Context context) {
    return new KnoxEnterpriseLicenseManager(context);
  }

  /**
   * Ignores the key; the real call has it validated.
   */
  public void activateLicense(String licenseKey) {
    Intent status = new Intent("edm.intent.action.knox_license.status");
    status.putExtra("edm.intent.extra.knox_license.status", "fail");
    status.putExtra("edm.intent.extra.knox_license.errorcode", ERROR_NO_LICENSE_SERVER);
    mContext.sendBroadcast(status);
  }
}
