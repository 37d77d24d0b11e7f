package com.cisco.demo.nvmadmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start: launches NvmAdminActivity in its host, Robolectric, as a launcher tap does,
 * plays the device's part when the app asks for device admin (grants it and sends the enable
 * broadcast to AdminReceiver), then prints the app's log and the dialogs on screen.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() {
    // Sends the app's log to standard output.
    ShadowLog.stream = System.out;
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    NvmAdminActivity activity = Robolectric.buildActivity(NvmAdminActivity.class, launch).setup().get();
    Intent request = shadowOf(activity).getNextStartedActivity();
    // Null when the app started no activity; then there is no admin request to answer.
    if (request != null && DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(request.getAction())) {
      System.out.println("== device: granting device admin");
      ComponentName admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
      // Marks the receiver active, as granting on a device would.
      shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
      // The receiver is called as the system would call it after the grant; it starts the app
      // again with the intent used next.
      new NvmAdminActivity.AdminReceiver().onEnabled(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
      Robolectric.buildActivity(NvmAdminActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }
    // Runs what the activities posted, so their dialogs are shown before printing.
    ShadowLooper.idleMainLooper();
    // Dialogs from both launches are listed; only those still showing are printed.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing()) {
        System.out.println("== dialog on screen:");
        printTexts(dialog.getWindow().getDecorView());
      }
    }
  }

  private static void printTexts(View view) {
    if (view instanceof TextView && view.isShown()) {
      TextView text = (TextView) view;
      // An empty text view prints its hint in brackets, such as an empty key field.
      System.out.println("   " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
