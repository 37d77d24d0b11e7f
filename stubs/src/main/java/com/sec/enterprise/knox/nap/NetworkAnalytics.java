// Stand-in for the Samsung Knox SDK's network analytics: registered monitor profiles (JSON texts)
// are kept in memory and found again by their profile_name.
package com.sec.enterprise.knox.nap;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class NetworkAnalytics {
  private static final NetworkAnalytics sHost = new NetworkAnalytics();
  private final List<String> mProfiles = new ArrayList<>();

  public static NetworkAnalytics getInstance(Context context) {
    return sHost;
  }

  public List<String> getNetworkMonitorProfiles() {
    return new ArrayList<>(mProfiles);
  }

  public int registerNetworkMonitorProfile(String profile) {
    String name = nameOf(profile);
    if (name == null || findProfile(name) != null) {
      return -1;
    }
    mProfiles.add(profile);
    return 0;
  }

  public int unregisterNetworkMonitorProfile(String profileName) {
    String profile = findProfile(profileName);
    return profile != null && mProfiles.remove(profile) ? 0 : -1;
  }

  private String findProfile(String profileName) {
    for (String profile : mProfiles) {
      if (profileName.equals(nameOf(profile))) {
        return profile;
      }
    }
    return null;
  }

  private static String nameOf(String profile) {
    try {
      return new JSONObject(profile).getJSONObject("NETWORK_ANALYTICS_PARAMETERS")
          .getJSONObject("profile_attribute").getString("profile_name");
    } catch (JSONException e) {
      return null;
    }
  }
}
