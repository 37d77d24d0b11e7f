// Stand-in for the Samsung Knox SDK's device manager, which no registry serves: only the members
// this app calls, holding the device's policies in memory.
package android.app.enterprise;

public class EnterpriseDeviceManager {
  private final ApplicationPolicy mApplicationPolicy = new ApplicationPolicy();
  private final RestrictionPolicy mRestrictionPolicy = new RestrictionPolicy();

  public ApplicationPolicy getApplicationPolicy() {
    return mApplicationPolicy;
  }

  public RestrictionPolicy getRestrictionPolicy() {
    return mRestrictionPolicy;
  }
}
