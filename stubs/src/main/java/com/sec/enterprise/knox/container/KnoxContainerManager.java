// Stand-in for the Samsung Knox SDK's container manager: containers live in memory, each with its
// own policies and network analytics.
package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.RestrictionPolicy;

import com.sec.enterprise.knox.nap.NetworkAnalytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KnoxContainerManager {
  private static final Map<Integer, KnoxContainerManager> sContainers = new LinkedHashMap<>();
  private static int sNextId = 100;
  private static int sNextRequestId = 1;

  private final ApplicationPolicy mApplicationPolicy = new ApplicationPolicy();
  private final RestrictionPolicy mRestrictionPolicy = new RestrictionPolicy();
  private final ContainerConfigurationPolicy mConfigurationPolicy = new ContainerConfigurationPolicy();
  private final NetworkAnalytics mNetworkAnalytics = new NetworkAnalytics();

  public static KnoxContainerManager get(int containerId) {
    return sContainers.get(containerId);
  }

  public static List<Integer> getContainers() {
    return new ArrayList<>(sContainers.keySet());
  }

  /** Creates the container at once and returns the request id. */
  public static int createContainer(String type) {
    // Ignores type; the real call creates a container of the named type.
    sContainers.put(sNextId++, new KnoxContainerManager());
    return sNextRequestId++;
  }

  public static int removeContainer(int containerId) {
    return sContainers.remove(containerId) != null ? 0 : -1;
  }

  public ApplicationPolicy getApplicationPolicy() {
    return mApplicationPolicy;
  }

  public RestrictionPolicy getRestrictionPolicy() {
    return mRestrictionPolicy;
  }

  public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
    return mConfigurationPolicy;
  }

  public NetworkAnalytics getNetworkAnalytics() {
    return mNetworkAnalytics;
  }
}
