package com.cisco.demo.nvmadmin;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintains the state of an asynchronous request to Knox to obtain an EDM and Knox
 * enterprise license activation.  It activates the licenses in the order of
 * EDM_LICENSE, KNOX_LICENSE.
 *
 * If both licenses are requested, the transition of the state machine
 * is: Inactive -> Activating EDM -> Activating Knox -> Active. Note that if only one license is
 * requested then it will transition directly to Activating <License type> -> Active.
 */
public class KnoxLicenseRequester {
  /**
   * Order matters: licenses are requested by ordinal, EDM before Knox.
   */
  public enum KnoxLicenseType {
    EDM_LICENSE,
    KNOX_LICENSE,
  }

  private static final String TAG = "nvm_admin";

  public interface IKnoxLicenseRequesterCB {
    void onKnoxLicenseResult(boolean success);
  }

  private final Context mContext;
  private final Map<KnoxLicenseType, String> mLicenseKeys = new HashMap<>();
  private final Map<KnoxLicenseType, Boolean> mLicenseStatus = new HashMap<>();
  private final IKnoxLicenseRequesterCB mCb;
  /**
   * Set only once every configured license is active; a failure never sets it.
   */
  private boolean mHasActivated = false;
  /**
   * Null when idle; broadcasts that arrive while null are ignored.
   */
  private KnoxLicenseType mCurrentLicense;

  public KnoxLicenseRequester(Context context, IKnoxLicenseRequesterCB cb) {
    mContext = context;
    mCb = cb;
    IntentFilter intentfilter = new IntentFilter("edm.intent.action.license.status");
    intentfilter.addAction("edm.intent.action.knox_license.status");
    // Registered for the life of the context; no unregister is shown.
    mContext.registerReceiver(mLicenseActivationReceiver, intentfilter);
  }

  public boolean hasActivated() {
    return mHasActivated;
  }

  public void setLicense(KnoxLicenseType type, String value) {
    mLicenseKeys.put(type, value);
    // Resets the status so the next request activates this license again.
    mLicenseStatus.put(type, false); // in case we reuse this same object to renew the same license
  }

  public String getLicense(KnoxLicenseType type) {
    return mLicenseKeys.get(type);
  }

  public void requestLicenses() {
    // Starts again from the first license, so a license left after an earlier failure is asked for
    // again rather than skipped.
    mCurrentLicense = null;
    requestNextLicense();
  }

  /**
   * Returns the first configured, not yet active type after mCurrentLicense, or null when none is
   * left. For example, with only KNOX_LICENSE set and none current, EDM_LICENSE is skipped and
   * KNOX_LICENSE returned.
   */
  private KnoxLicenseType getNextLicenseToRequest() {
    KnoxLicenseType type = null;
    int start = 0;
    if (mCurrentLicense != null) {
      // The last type is current, so nothing follows it.
      if (mCurrentLicense.ordinal() >= KnoxLicenseType.values().length - 1) {
        return null;
      }
      start = mCurrentLicense.ordinal() + 1;
    }
    for (int i = start; i < KnoxLicenseType.values().length; i++) {
      type = KnoxLicenseType.values()[i];
      if (useLicense(type) && !hasLicense(type)) {
        break;
      }
      // nothing to request if the loop runs out
      type = null;
    }
    return type;
  }

  private boolean hasLicense(KnoxLicenseType lic) {
    // Only called for configured types, which setLicense always gives a status, so the unboxing
    // never meets null.
    return mLicenseStatus.get(lic);
  }

  private boolean useLicense(KnoxLicenseType lic) {
    return mLicenseKeys.containsKey(lic);
  }

  private void requestNextLicense() {
    KnoxLicenseType nextLicense = getNextLicenseToRequest();
    if (nextLicense == null) {
      // Reached with no licenses configured too, which reports success with no request made.
      mHasActivated = true;
      mCurrentLicense = null;
      mCb.onKnoxLicenseResult(true);
    } else {
      requestLicense(nextLicense);
    }
  }

  private BroadcastReceiver mLicenseActivationReceiver = new BroadcastReceiver(){
    public void onReceive(Context context, Intent intent) {
      if (mCurrentLicense != null && (intent.getAction().equalsIgnoreCase(
          "edm.intent.action.license.status")
          || intent.getAction().equalsIgnoreCase(
          "edm.intent.action.knox_license.status"))) {
        Log.i(TAG, "onreceive");
        try {
          // Extras differ by license type, so mCurrentLicense picks which pair to read; -1 if the
          // code is missing.
          int code = mCurrentLicense == KnoxLicenseType.EDM_LICENSE ?
              intent.getIntExtra("edm.intent.extra.license.errorcode",
                                 -1) :
              intent.getIntExtra("edm.intent.extra.knox_license.errorcode",
                                 -1);
          String status = mCurrentLicense == KnoxLicenseType.EDM_LICENSE ?
              intent.getStringExtra("edm.intent.extra.license.status") :
              intent.getStringExtra("edm.intent.extra.knox_license.status");
          // A null status counts as success and moves on to the next license.
          if (status != null && !status.equals("success")) {
            Log.i(TAG, "Failed to activate license: status=" + status + " code=" + code);
            // On failure mCurrentLicense stays set, so a later status broadcast is still handled.
            mCb.onKnoxLicenseResult(false);
          } else {
            if (mCurrentLicense == KnoxLicenseType.EDM_LICENSE) {
              Log.i(TAG, "EDM license activation successful");
            } else {
              Log.i(TAG, "Knox license activation successful");
            }
            // The status map is not updated, so progress relies on mCurrentLicense moving past
            // this type.
            requestNextLicense();
          }
        }
        catch (Exception e) {
          Log.i(TAG, "Exception activating license: " + e);
          mCb.onKnoxLicenseResult(false);
        }
      }
    }
  };

  private void requestLicense(KnoxLicenseType nextLicense) {
    Log.i(TAG, "Requesting license: " + nextLicense);
    // Set before activating so that a broadcast for this request finds the right type.
    mCurrentLicense = nextLicense;
    switch (nextLicense) {
      case EDM_LICENSE:
        EnterpriseLicenseManager edmmgr = EnterpriseLicenseManager.getInstance(mContext);
        edmmgr.activateLicense(mLicenseKeys.get(nextLicense));
        break;
      case KNOX_LICENSE:
        KnoxEnterpriseLicenseManager mgr = KnoxEnterpriseLicenseManager.getInstance(mContext);
        mgr.activateLicense(mLicenseKeys.get(nextLicense));
        break;
    }
  }
}
