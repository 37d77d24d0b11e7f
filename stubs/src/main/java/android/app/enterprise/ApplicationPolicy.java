// Stand-in for the Samsung Knox SDK's application policy: keeps the installed packages in memory
// and starts no app, as there is no device behind it.
package android.app.enterprise;

import java.util.HashSet;
import java.util.Set;

public class ApplicationPolicy {
  private final Set<String> mInstalled = new HashSet<>();

  public boolean installApplication(String packageName) {
    return mInstalled.add(packageName);
  }

  public boolean uninstallApplication(String packageName, boolean keepData) {
    return mInstalled.remove(packageName);
  }

  public boolean startApp(String packageName, String className) {
    // Always false here and no app is started, unlike Knox, which launches the app and reports
    // success.
    return false;
  }
}
