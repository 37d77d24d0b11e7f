/*
 * Drives NvmAdminActivity through each of its jobs under Robolectric: launcher start and the
 * device-admin grant, licence keys, disclaimer, main and container screens, app picker, profile
 * import and display, and the feedback mail. Most tests call start() to make the app's
 * AdminReceiver the active admin before launching. Helpers then find dialogs by their visible
 * text, press buttons, and tap preferences on the top fragment, draining the main looper after
 * each step so posted work runs. Licence activation ends in a refusal in these tests, so the
 * screen tests call enterKeys() and work beneath the prompt that comes back. AsyncTask work runs
 * inline, and the Knox version is reset after each test.
 */
package com.cisco.demo.nvmadmin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager.EnterpriseKnoxSdkVersion;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.nap.NetworkAnalytics;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/** Each job of the app from its launcher start, with Robolectric playing the device. */
@RunWith(RobolectricTestRunner.class)
public class NvmAdminActivityTest {
  /**
   * Title text used by dialog() to locate the licence-key prompt.
   */
  private static final String PROMPT = "Enter License Keys";
  /**
   * Installed as a launcher app in the container test, where the install picker is expected to
   * list only com.example.mail, so this package must be left out of the offered apps.
   */
  private static final String VPN_APP = "com.cisco.anyconnect.vpn.android.avf";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The preferences the app reads and writes. Tests seed keys here before start() and inspect what
   * the app stored.
   */
  private final SharedPreferences prefs = app.getSharedPreferences("preferences.xml", Context.MODE_PRIVATE);
  /**
   * Kept so tests can deliver new intents and recreate the activity; launch() and recreate update
   * both fields.
   */
  private ActivityController<NvmAdminActivity> controller;
  private NvmAdminActivity activity;

  @Before
  public void setUpHost() {
    // AppCompat's TintResources inflates drawables through the JVM's system class loader, which
    // under Robolectric holds a second, uninstrumented android-all; a device's holds the framework.
    // A first inflation through the app's own resources caches the framework drawable classes the
    // spinner needs.
    new ProgressBar(app);
    // Runs each AsyncTask's background work synchronously on the calling thread, so a task
    // finishes inside the call that started it. The test's later looper drain then delivers its
    // posted results.
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(Runnable command) {
        command.run();
      }
    });
  }

  @After
  public void restoreKnoxVersion() {
    // deviceVersion is static, so a test that lowers it would leak into later tests. The feedback
    // test expects the 2.8 value in the mail body.
    EnterpriseKnoxManager.deviceVersion = EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_8;
  }

  // ---- the host's part and the user's taps

  private NvmAdminActivity launch(Intent intent) {
    // setup() moves the activity through create, start, resume and visible. The looper drain then
    // runs work posted during those steps, such as dialogs.
    controller = Robolectric.buildActivity(NvmAdminActivity.class, intent).setup();
    activity = controller.get();
    ShadowLooper.idleMainLooper();
    return activity;
  }

  private NvmAdminActivity launch() {
    // The same launcher intent a home-screen tap would send.
    return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
  }

  /** Starts the app on a device where it is already device admin. */
  private NvmAdminActivity start() {
    // With AdminReceiver already active, the launch skips the device-admin request that
    // launcherStart... exercises and goes straight to the key prompt.
    shadowOf(app.getSystemService(DevicePolicyManager.class))
        .setActiveAdmin(new ComponentName(app, NvmAdminActivity.AdminReceiver.class));
    return launch();
  }

  /**
   * Pre-order walk, parent before children, so callers see outer views first.
   */
  private static void collectViews(View view, List<View> views) {
    views.add(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectViews(((ViewGroup) view).getChildAt(i), views);
      }
    }
  }

  /**
   * Returns the first view of the type in pre-order, or null if the dialog has none. For example,
   * the URI and feedback dialogs each have a single EditText.
   */
  private static <T extends View> T find(Dialog dialog, Class<T> type) {
    List<View> views = new ArrayList<>();
    collectViews(dialog.getWindow().getDecorView(), views);
    for (View view : views) {
      if (type.isInstance(view)) {
        return type.cast(view);
      }
    }
    return null;
  }

  private static boolean shows(Dialog dialog, String text) {
    List<View> views = new ArrayList<>();
    collectViews(dialog.getWindow().getDecorView(), views);
    for (View view : views) {
      // isShown() skips hidden views, so text in a view that is not displayed doesn't make the
      // dialog match. contentEquals compares against the CharSequence without converting it.
      if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
        return true;
      }
    }
    return false;
  }

  /** The latest dialog on screen that shows the text, or null. */
  private static Dialog dialog(String text) {
    List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
    // Shown dialogs come oldest first; reversing makes the newest matching dialog win. For
    // example, after a second prompt appears, dialog(PROMPT) returns the new one, not the refused
    // one.
    Collections.reverse(dialogs);
    for (Dialog dialog : dialogs) {
      if (dialog.isShowing() && shows(dialog, text)) {
        return dialog;
      }
    }
    return null;
  }

  /**
   * Only works for support AlertDialogs; any other dialog type throws ClassCastException at the
   * cast.
   */
  private static void press(Dialog dialog, int button) {
    ((AlertDialog) dialog).getButton(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  private static void chooseItem(Dialog dialog, int item) {
    ((AlertDialog) dialog).getListView().performItemClick(null, item, item);
    ShadowLooper.idleMainLooper();
  }

  private void typeKeys(String elmKey, String knoxKey) {
    Dialog prompt = dialog(PROMPT);
    ((EditText) prompt.findViewById(R.id.elm_key)).setText(elmKey);
    ((EditText) prompt.findViewById(R.id.knox_key)).setText(knoxKey);
    ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs only the next queued task instead of draining, so the "Activating Licenses" spinner is
    // still on screen for the caller to check before the refusal arrives.
    shadowOf(Looper.getMainLooper()).runOneTask();
  }

  /** Enters new keys; the stand-in refuses them, and the main screen is drawn under the prompt. */
  private void enterKeys() {
    typeKeys("elm-key", "knox-key");
    ShadowLooper.idleMainLooper();
  }

  private Preference pref(String key) {
    // Takes the last added fragment in the manager's list as the one on screen. After tapping
    // container_screen, for example, that is the container preferences.
    List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
    Fragment top = null;
    for (Fragment fragment : fragments) {
      if (fragment != null && fragment.isAdded()) {
        top = fragment;
      }
    }
    return ((PreferenceFragmentCompat) top).findPreference(key);
  }

  private void tap(String key) {
    pref(key).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Taps a preference that carries an intent and delivers the intent to the running activity. */
  private void tapAction(String key, String action) {
    tap(key);
    // getNextStartedActivity consumes the intent, and controller.newIntent hands it back to the
    // same activity instance.
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(action, sent.getAction());
    controller.newIntent(sent);
    ShadowLooper.idleMainLooper();
  }

  private void installLauncherApp(String packageName) throws Exception {
    // Registers a Main activity with an ACTION_MAIN/CATEGORY_LAUNCHER filter, so queries for
    // launchable apps find the package.
    ComponentName main = new ComponentName(packageName, packageName + ".Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
  }

  private static List<String> packagesOf(Intent pickerIntent) {
    List<String> packages = new ArrayList<>();
    // The picker's extra holds ResolveInfo entries, and each is reduced to its package name.
    for (Object app : pickerIntent.getParcelableArrayListExtra(AppPickerActivity.APPS_EXTRA)) {
      packages.add(((ResolveInfo) app).activityInfo.packageName);
    }
    return packages;
  }

  private Intent openPicker(String key) {
    tap(key);
    // Also checks that the started activity really is AppPickerActivity before returning the
    // intent used to answer it.
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(AppPickerActivity.class.getName(), picker.getComponent().getClassName());
    return picker;
  }

  private static String messageOf(Dialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  private static Uri profileFile(String content) throws IOException {
    File file = File.createTempFile("profile", ".xml");
    try (FileWriter writer = new FileWriter(file)) {
      writer.write(content);
    }
    return Uri.fromFile(file);
  }

  private void importFile(String content) throws IOException {
    importPath(profileFile(content));
  }

  private void importPath(Uri path) {
    // Expects storage permission to be granted already, so the option dialog appears at once. Item
    // 0 picks a file (item 1 would ask for a URI), and the chosen Uri returns as the chooser's
    // result data.
    tapAction("import_nvm_profile", NvmAdminActivity.SHOW_IMPORT_NVM_PROFILE_ACTION);
    chooseItem(dialog("Select Import Option"), 0);
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(path));
    ShadowLooper.idleMainLooper();
  }

  private static String encoded(String text) {
    // Non-chunked Base64 of the text's default-charset bytes, which is what the tests compare
    // against the stored profile.
    return new String(Base64.encodeBase64(text.getBytes()));
  }

  // ---- job 1: start

  @Test
  public void launcherStartAsksForDeviceAdminAndTheGrantReopensTheApp() {
    launch();
    // Without an active admin, the launch only asks for device admin and finishes itself.
    Intent request = shadowOf(activity).getNextStartedActivity();
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
    ComponentName admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
    assertEquals(NvmAdminActivity.AdminReceiver.class.getName(), admin.getClassName());
    assertTrue(activity.isFinishing());

    shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
    // Delivers the enable callback directly. The receiver is expected to start the app again with
    // DEVICE_ADMIN_ACTIVE_ACTION, and that launch shows the key prompt.
    new NvmAdminActivity.AdminReceiver().onEnabled(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
    Intent reopen = shadowOf(app).getNextStartedActivity();
    assertEquals(NvmAdminActivity.DEVICE_ADMIN_ACTIVE_ACTION, reopen.getAction());
    launch(reopen);
    assertFalse(activity.isFinishing());
    assertNotNull(dialog(PROMPT));
  }

  @Test
  public void aRecreatedActivityAsksForTheKeysAgain() {
    start();
    // Dismisses the first instance's prompt and disclaimer. dialog() skips dialogs that aren't
    // showing, so after recreate only the new instance's prompt can be found.
    for (Dialog shown : ShadowDialog.getShownDialogs()) {
      shown.dismiss();
    }
    // recreate() destroys the activity and builds a new instance, which must ask for the keys
    // again on its own.
    activity = controller.recreate().get();
    ShadowLooper.idleMainLooper();
    typeKeys("elm-key", "knox-key");
    ShadowLooper.idleMainLooper();
    assertEquals(app.getString(R.string.activate_license_failed), messageOf(dialog(PROMPT)));
    assertNull(dialog("Disclaimer"));
  }

  @Test
  public void aKnoxVersionNotAbove27ShowsNotSupportedAndItsButtonClosesTheApp() {
    // Version 2.7 is expected to be rejected. @After restores 2.8.
    EnterpriseKnoxManager.deviceVersion = EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_7;
    start();
    assertNull(dialog(PROMPT));
    press(dialog("Device not Supported"), DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  // ---- job 2: licence keys

  @Test
  public void newKeysShowTheSpinnerAndTheRefusalBringsThePromptBack() {
    start();
    typeKeys("elm-key", "knox-key");
    // After one task the spinner is showing; the full drain then removes it and brings back the
    // prompt with the failure message.
    assertNotNull(dialog("Activating Licenses"));
    ShadowLooper.idleMainLooper();
    assertNull(dialog("Activating Licenses"));
    assertEquals(app.getString(R.string.activate_license_failed), messageOf(dialog(PROMPT)));
    // The host fragment is already added under the prompt. Refused keys are not saved, and the
    // activity stays open.
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(HostFragment.FRAGMENT_TAG));
    assertFalse(prefs.contains("elm_license"));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void emptyOrUnchangedKeysCancelAndBackCloseTheAppWhileNothingIsActive() {
    start();
    // Empty keys, Cancel, and back-cancel each close the app while no licence is active; every
    // case uses a fresh start().
    typeKeys("", "");
    assertTrue(activity.isFinishing());

    start();
    press(dialog(PROMPT), DialogInterface.BUTTON_NEGATIVE);
    assertTrue(activity.isFinishing());

    start();
    dialog(PROMPT).cancel();
    ShadowLooper.idleMainLooper();
    assertTrue(activity.isFinishing());

    // saved keys are activated without a prompt; the refusal prompts, and the same keys close
    prefs.edit().putString("elm_license", "elm-key").putString("knox_license", "knox-key").commit();
    start();
    // Saved keys are activated with no prompt first. The refusal then shows the prompt with the
    // failure text, and typing the same keys again closes the app.
    assertEquals(app.getString(R.string.activate_license_failed), messageOf(dialog(PROMPT)));
    typeKeys("elm-key", "knox-key");
    assertTrue(activity.isFinishing());
  }

  // ---- job 3: disclaimer

  @Test
  public void disclaimerHasLinksAndIsShownUntilOk() {
    start();
    // Declining the disclaimer closes the app and doesn't record it, so the next start shows it
    // again.
    press(dialog("Disclaimer"), DialogInterface.BUTTON_NEGATIVE);
    assertTrue(activity.isFinishing());
    assertFalse(prefs.contains("showed_disclaimer"));

    start();
    Dialog disclaimer = dialog("Disclaimer");
    TextView text = (TextView) disclaimer.findViewById(android.R.id.message);
    assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    // Exactly one URLSpan is expected, and LinkMovementMethod makes it tappable.
    assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
    press(disclaimer, DialogInterface.BUTTON_POSITIVE);
    // Only OK records showed_disclaimer, which suppresses the dialog on the third start.
    assertTrue(prefs.getBoolean("showed_disclaimer", false));

    start();
    assertNull(dialog("Disclaimer"));
  }

  // ---- job 4: main screen

  @Test
  public void enableNvmStopsAtTheLicenceCheck() {
    start();
    enterKeys();
    // Hidden while no profile has been imported.
    assertFalse(pref("nvm_profile_imported").isVisible());
    tap("enable_nvm");
    // The checkbox shows checked, yet no profile is pushed and enable_nvm isn't persisted, because
    // the licence is inactive.
    assertTrue(((CheckBoxPreference) pref("enable_nvm")).isChecked());
    assertTrue(NetworkAnalytics.getInstance(app).getNetworkMonitorProfiles().isEmpty());
    assertFalse(prefs.contains("enable_nvm"));
  }

  // ---- job 5: container screen

  @Test
  public void containerScreenOffersAppsAndItsActionsStopAtTheLicence() throws Exception {
    installLauncherApp("com.example.mail");
    installLauncherApp(VPN_APP);
    // The seeded installed-apps set gives the remove picker its entry.
    prefs.edit().putStringSet("installedApps", Collections.singleton("com.example.mail")).commit();
    start();
    enterKeys();
    tap("container_screen");
    assertEquals("Container", activity.getSupportActionBar().getTitle());

    tap("provision_container");
    // With no licence active, provisioning creates no container.
    assertTrue(KnoxContainerManager.getContainers().isEmpty());

    Intent picker = openPicker("install_container_app");
    assertEquals(asList("com.example.mail"), packagesOf(picker));
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
        new Intent().putStringArrayListExtra("package_name", new ArrayList<>(asList("com.example.mail"))));
    // The toast texts begin with a space, and the assertion matches them exactly.
    assertEquals(" Install failed", ShadowToast.getTextOfLatestToast());

    picker = openPicker("remove_container_app");
    assertEquals(asList("com.example.mail"), packagesOf(picker));
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
        new Intent().putStringArrayListExtra("package_name", new ArrayList<>(asList("com.example.mail"))));
    assertEquals(" Uninstall failed", ShadowToast.getTextOfLatestToast());
    // The package is dropped from installedApps even though the uninstall reported failure.
    assertTrue(prefs.getStringSet("installedApps", null).isEmpty());

    // Back leaves the container screen and restores the app-name title.
    activity.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertEquals(app.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
  }

  // ---- job 6: app picker

  @Test
  public void pickerTogglesSelectionAndSavesTheSelectedPackagesInGridOrder() throws Exception {
    for (String name : asList("com.example.a", "com.example.b", "com.example.c")) {
      installLauncherApp(name);
    }
    start();
    enterKeys();
    tap("container_screen");
    Intent pickerIntent = openPicker("install_container_app");
    List<String> shown = packagesOf(pickerIntent);

    AppPickerActivity picker = Robolectric.buildActivity(AppPickerActivity.class, pickerIntent).setup().get();
    GridView grid = (GridView) picker.findViewById(R.id.gridview);
    // Clicks 2, 0, 1, 1: position 1 is toggled twice and ends cleared, leaving 0 and 2 selected.
    // The save later returns them in grid order, [0, 2], not click order.
    for (int position : new int[] {2, 0, 1, 1}) {
      grid.performItemClick(null, position, position);
    }
    // Freshly built views reflect the selection state: darker gray when selected, transparent when
    // cleared.
    int selected = ((ColorDrawable) grid.getAdapter().getView(0, null, grid).getBackground()).getColor();
    int cleared = ((ColorDrawable) grid.getAdapter().getView(1, null, grid).getBackground()).getColor();
    assertEquals(app.getColor(android.R.color.darker_gray), selected);
    assertEquals(app.getColor(android.R.color.transparent), cleared);

    picker.findViewById(R.id.saveButton).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    assertEquals(asList(shown.get(0), shown.get(2)),
        shadowOf(picker).getResultIntent().getStringArrayListExtra(AppPickerActivity.SELECTED_PACKAGE_NAMES));

    // A new picker from the same intent. Cancel gives RESULT_CANCELED.
    picker = Robolectric.buildActivity(AppPickerActivity.class, pickerIntent).setup().get();
    picker.findViewById(R.id.cancelButton).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
  }

  // ---- job 7: import NVM profile

  @Test
  public void importFromAFileAsksForStorageEncodesTheProfileAndSyncsTheScreen() throws Exception {
    Uri file = profileFile("<profile/>");
    start();
    enterKeys();
    tapAction("import_nvm_profile", NvmAdminActivity.SHOW_IMPORT_NVM_PROFILE_ACTION);
    // Without storage permission, the tap only requests READ_EXTERNAL_STORAGE. The option dialog
    // waits until the grant result arrives.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(asList(Manifest.permission.READ_EXTERNAL_STORAGE), asList(request.requestedPermissions));
    assertNull(dialog("Select Import Option"));

    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    // Granting in the shadow doesn't call back, so the result is delivered by hand.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    chooseItem(dialog("Select Import Option"), 0);
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps an intent accepting any type.
    assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
    ShadowLooper.idleMainLooper();

    // The file's bytes are stored Base64-encoded, and the imported checkbox turns on. With the
    // licence inactive, no monitor profile reaches NetworkAnalytics.
    assertEquals(encoded("<profile/>"), prefs.getString("nvmProfileEncoded", null));
    assertTrue(((CheckBoxPreference) pref("nvm_profile_imported")).isChecked());
    assertTrue(NetworkAnalytics.getInstance(app).getNetworkMonitorProfiles().isEmpty());
  }

  @Test
  public void importReadsAContentUriKeepsCanonicalBase64AndReportsAPathThatCannotBeRead() throws Exception {
    Uri picked = Uri.parse("content://com.example.files/profile.xml");
    // Makes the content Uri readable through the content resolver with fixed bytes.
    shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("<picked/>".getBytes()));
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    start();
    enterKeys();
    importPath(picked);
    assertEquals(encoded("<picked/>"), prefs.getString("nvmProfileEncoded", null));
    // Content "QUJD" is expected to be stored as-is, while "ABC" is expected to be stored encoded.
    importFile("QUJD");
    assertEquals("QUJD", prefs.getString("nvmProfileEncoded", null));
    importFile("ABC");
    assertEquals(encoded("ABC"), prefs.getString("nvmProfileEncoded", null));

    // A path that can't be read gives the failure toast and leaves the previous stored profile in
    // place.
    importPath(Uri.fromFile(new File("/no/such/profile.xml")));
    assertEquals("Failed to load profile. Please check the path or URL", ShadowToast.getTextOfLatestToast());
    assertEquals(encoded("ABC"), prefs.getString("nvmProfileEncoded", null));
  }

  @Test
  public void importFromAUriDownloadsTheProfile() throws Exception {
    // Port 0 lets the system pick a free port, bound to loopback only.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/profile.xml", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        byte[] body = "<served/>".getBytes();
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
    });
    server.start();
    try {
      shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
      start();
      enterKeys();
      tapAction("import_nvm_profile", NvmAdminActivity.SHOW_IMPORT_NVM_PROFILE_ACTION);
      // Item 1 asks for a URI in a text dialog instead of opening a file chooser.
      chooseItem(dialog("Select Import Option"), 1);
      Dialog uri = dialog("Enter URI");
      find(uri, EditText.class).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/profile.xml");
      press(uri, DialogInterface.BUTTON_POSITIVE);
      assertEquals(encoded("<served/>"), prefs.getString("nvmProfileEncoded", null));
    } finally {
      // stop(0) in finally closes the server even when an assertion fails.
      server.stop(0);
    }
  }

  // ---- job 8: show NVM profile

  @Test
  public void showProfileDecodesTheStoredProfileOrSaysThereIsNone() {
    start();
    enterKeys();
    tapAction("show_nvm_profile", NvmAdminActivity.SHOW_NVM_PROFILE_ACTION);
    // With nothing stored, the dialog shows the error text.
    assertEquals("Error: No NVM profile imported", messageOf(dialog("NVM Profile")));

    // The stored Base64 is decoded back to the original text for display.
    prefs.edit().putString("nvmProfileEncoded", encoded("<profile/>")).commit();
    tapAction("show_nvm_profile", NvmAdminActivity.SHOW_NVM_PROFILE_ACTION);
    assertEquals("<profile/>", messageOf(dialog("NVM Profile")));
  }

  // ---- job 9: enter licences again

  @Test
  public void enterLicensesAgainShowsANewPrompt() {
    start();
    enterKeys();
    Dialog refused = dialog(PROMPT);
    tapAction("import_licenses", NvmAdminActivity.IMPORT_LICENSES_ACTION);
    // dialog() returns the newest match, so this shows the action opened a different prompt, not
    // the refused one again.
    assertNotSame(refused, dialog(PROMPT));
  }

  // ---- job 10: send feedback

  @Test
  public void feedbackMailCarriesTheTextDeviceInfoAndTheLogFile() {
    // Created up front; the mail's attachment is then expected to be an existing file.
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    start();
    enterKeys();
    tapAction("send_feedback", NvmAdminActivity.SEND_FEEDBACK_ACTION);
    Dialog feedback = dialog("Send Feedback");
    find(feedback, EditText.class).setText("works well");
    press(feedback, DialogInterface.BUTTON_POSITIVE);

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Select Email App", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    // A single recipient is expected.
    assertEquals(asList("feedback@vendor.example"), asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    assertEquals("NVM:Feedback:Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    String body = mail.getStringExtra(Intent.EXTRA_TEXT);
    // The body must hold the typed text, the device model and release, and the Knox version name
    // that @After keeps at 2.8.
    for (String part : asList("works well", "Model: " + Build.MODEL, "Android Version: " + Build.VERSION.RELEASE,
        "Knox Version: KNOX_ENTERPRISE_SDK_VERSION_2_8")) {
      assertTrue(part, body.contains(part));
    }
    // The attachment's Uri path must name nvm_admin_logs.txt and point to a real file.
    File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    assertEquals("nvm_admin_logs.txt", log.getName());
    assertTrue(log.isFile());
  }
}
