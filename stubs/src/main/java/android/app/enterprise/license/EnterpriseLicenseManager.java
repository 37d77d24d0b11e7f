// Stand-in for the Samsung Knox SDK's EDM licence manager. It stands for the licence server, which
// is not here, so every activation is refused: the status broadcast always carries a failure.
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
  private static final int ERROR_NO_LICENSE_SERVER = 1;
  private final Context mContext;

  private EnterpriseLicenseManager(Context context) {
    mContext = context;
  }

  public static EnterpriseLicenseManager getInstance(Context context) {
    return new EnterpriseLicenseManager(context);
  }

  /**
   * The key is ignored and every activation fails with error code 1; Knox sends the server's
   * answer, success or failure, in this broadcast.
   */
  public void activateLicense(String licenseKey) {
    Intent status = new Intent("edm.intent.action.license.status");
    status.putExtra("edm.intent.extra.license.status", "fail");
    status.putExtra("edm.intent.extra.license.errorcode", ERROR_NO_LICENSE_SERVER);
    mContext.sendBroadcast(status);
  }
}
