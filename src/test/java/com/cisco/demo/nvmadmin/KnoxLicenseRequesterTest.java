/*
 * Checks KnoxLicenseRequester's order and failure handling under Robolectric. Each test sets keys,
 * calls requestLicenses, drains the main looper, and then compares two things: the status actions
 * broadcast through the application, and the booleans the callback recorded. The tests expect
 * every request to end in a refusal, so every recorded result is false, and the broadcast list
 * shows which licences were actually asked.
 */
package com.cisco.demo.nvmadmin;

import static com.cisco.demo.nvmadmin.KnoxLicenseRequester.KnoxLicenseType.EDM_LICENSE;
import static com.cisco.demo.nvmadmin.KnoxLicenseRequester.KnoxLicenseType.KNOX_LICENSE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The requester's order and its failure handling, seen through the licence stand-ins' refusals. */
@RunWith(RobolectricTestRunner.class)
public class KnoxLicenseRequesterTest {
  /**
   * A status action appearing in requested() shows that this licence was activated. Its absence
   * shows the requester never asked for it.
   */
  private static final String EDM_STATUS = "edm.intent.action.license.status";
  private static final String KNOX_STATUS = "edm.intent.action.knox_license.status";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * One entry per callback, in call order, so asList(false) means exactly one result was reported.
   */
  private final List<Boolean> results = new ArrayList<>();
  private final KnoxLicenseRequester requester = new KnoxLicenseRequester(app,
      new KnoxLicenseRequester.IKnoxLicenseRequesterCB() {
        @Override
        public void onKnoxLicenseResult(boolean success) {
          results.add(success);
        }
      });

  /**
   * Lists every broadcast the application sent, in send order, so a list of one action means only
   * that licence was tried.
   */
  private List<String> requested() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      actions.add(intent.getAction());
    }
    return actions;
  }

  private void request() {
    requester.requestLicenses();
    // Draining the looper lets the status broadcast reach its receiver and the callback run before
    // the test asserts.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void edmIsAskedFirstAndItsRefusalFailsWithoutAskingKnox() {
    // The Knox key is set before the EDM key, so seeing EDM asked first shows the order comes from
    // the requester, not from the order of setLicense calls.
    requester.setLicense(KNOX_LICENSE, "knox-key");
    requester.setLicense(EDM_LICENSE, "elm-key");
    request();
    assertEquals(asList(EDM_STATUS), requested());
    assertEquals(asList(false), results);
    assertFalse(requester.hasActivated());
  }

  @Test
  public void onlyTheKnoxKeySetAsksKnox() {
    requester.setLicense(KNOX_LICENSE, "knox-key");
    request();
    assertEquals(asList(KNOX_STATUS), requested());
    assertEquals(asList(false), results);
  }

  @Test
  public void aRequestAfterARefusalAsksTheRefusedLicenseAgain() {
    requester.setLicense(EDM_LICENSE, "elm-key");
    request();
    // After the first refusal, a changed EDM key is requested again, which gives two EDM status
    // broadcasts and two false results.
    requester.setLicense(EDM_LICENSE, "other-elm-key");
    request();
    assertEquals(asList(EDM_STATUS, EDM_STATUS), requested());
    assertEquals(asList(false, false), results);
    assertFalse(requester.hasActivated());
  }

  @Test
  public void aStatusBroadcastWhileIdleIsIgnored() {
    // No request is pending here, so the requester must not report this unsolicited failure.
    app.sendBroadcast(new Intent(EDM_STATUS).putExtra("edm.intent.extra.license.status", "fail"));
    ShadowLooper.idleMainLooper();
    assertTrue(results.isEmpty());
  }
}
