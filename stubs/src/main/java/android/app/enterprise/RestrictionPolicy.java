// Stand-in for the Samsung Knox SDK's restriction policy: the restrictions are kept in memory.
package android.app.enterprise;

public class RestrictionPolicy {
  private boolean mScreenCapture;
  private boolean mUsbDebugging;

  public boolean isScreenCaptureEnabled(boolean showMsg) {
    return mScreenCapture;
  }

  /**
   * Always succeeds here; Knox returns false when the change is refused, such as without the
   * needed licence.
   */
  public boolean setScreenCapture(boolean enable) {
    mScreenCapture = enable;
    return true;
  }

  public boolean isUsbDebuggingEnabled() {
    return mUsbDebugging;
  }

  public boolean setUsbDebuggingEnabled(boolean enable) {
    mUsbDebugging = enable;
    return true;
  }
}
