// Stand-in for the Samsung Knox SDK's container configuration policy, kept in memory.
package com.sec.enterprise.knox.container;

public class ContainerConfigurationPolicy {
  private boolean mRemoteControl;

  /**
   * Returns allow; the real call returns success instead.
   */
  public boolean allowRemoteControl(boolean allow) {
    mRemoteControl = allow;
    return mRemoteControl;
  }
}
