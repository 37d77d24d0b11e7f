package com.cisco.demo.nvmadmin;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.nap.NetworkAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NvmAdminActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback, KnoxLicenseRequester.IKnoxLicenseRequesterCB, INVMAdmin {
    /**
     * Action strings; the device-admin, show-profile, show-import, import-licenses and feedback
     * actions are dispatched in onIntentReceived, and AdminReceiver sends
     * DEVICE_ADMIN_ACTIVE_ACTION once admin rights are granted.
     */
    public static final String IMPORT_LICENSES_ACTION = "com.dan.import_licenses";
    public static final String SHOW_NVM_PROFILE_ACTION = "com.dan.show_nvm_profile";
    public static final String SHOW_IMPORT_NVM_PROFILE_ACTION = "com.dan.show_import_nvm_profile";
    public static final String INSTALL_CONTAINER_APP_ACTION = "com.dan.install_container_app";
    /**
     * Preference key for the set of package names this activity has installed into the container;
     * onActivityResult adds successful installs and removes uninstalls, and
     * requestRemoveContainerApp offers only these packages.
     */
    private static final String INSTALLED_APPS = "installedApps";

    public static final String UNINSTALL_CONTAINER_APP_ACTION = "com.dan.uninstall_container_app";
    public static final String DEVICE_ADMIN_ACTIVE_ACTION = "com.dan.device_admin_active";
    public static final String SEND_FEEDBACK_ACTION = "com.dan.view_logs";
    public static final String TAG = "nvm_admin";
    private static final String DEFAULT_PREFERENCES_FILE = "preferences.xml";
    /**
     * Names under which the host and container network-monitor profiles are registered;
     * unregistering goes by these names, so a profile registered under an earlier name would no
     * longer be removed by this code.
     */
    private static final String CONTAINER_NVM_PROFILE_NAME = "TestNVMProfileContainer";
    private static final String HOST_NVM_PROFILE_NAME = "TestNVMProfileHost";
    /**
     * Holds the imported profile as base64 text; hasNVMProfile tests only whether this key has a
     * value.
     */
    private static final String NVM_PROFILE_ENCODED_KEY = "nvmProfileEncoded";
    private static final String NVM_PROFILE_PATH_KEY = "nvmProfilePath";
    private static final String ELM_LICENSE_PREF_KEY = "elm_license";
    private static final String KNOX_LICENSE_PREF_KEY = "knox_license";
    /**
     * Set after the client app has been started once, so launchAnyConnect starts it at most once
     * for as long as these preferences last.
     */
    private static final String HAS_LAUNCHED_AC_KEY = "launched_ac";

    /**
     * Created anew on each showSpinner call and closed by hideSpinner or by the timeout runnable.
     */
    ProgressDialog mProgress;
    /**
     * Created with the activity on the main thread, so the spinner timeout posted to it runs on
     * the UI thread.
     */
    Handler mHandler = new Handler();
    /**
     * Listeners told of profile import, successful registration and container creation, in the
     * order they were added; adding the same listener twice notifies it twice.
     */
    private final List<Callback> mCallbacks = new ArrayList<Callback>();
    private static final String SHOWED_DISCLAIMER_KEY = "showed_disclaimer";
    private static final String NVM_PROFILE_RESTRICTION_KEY = "nvm_profile";
    private static final String KNOX_LICENSE_RESTRICTION_KEY = "knox_license";
    private static final String ELM_LICENSE_RESTRICTION_KEY = "elm_license";
    /**
     * Request code for the file picker; onActivityResult tells it apart from the install (6) and
     * uninstall (7) codes, so all three must stay distinct.
     */
    private static final int CHOOSE_FILE_REQUESTCODE = 5;
    private static final String ENABLE_NVM_KEY = "enable_nvm";
    private static final String FEEDBACK_EMAIL_ADDRESS = "feedback@vendor.example";
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult acts only on this
     * code.
     */
    public static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 0xb;

    // request Ids (used in onActivityResult)
    private static final int REQUEST_INSTALL_CONTAINER_APP = 6;
    private static final int REQUEST_UNINSTALL_CONTAINER_APP = 7;

    /**
     * Built in onCreate only on the device-admin path; createContainer registers
     * mCreationStatusReceiver with it.
     */
    IntentFilter mIntentFilter; // intent filter for listening to container creation events

    // KNOX-specific things
    private KnoxLicenseRequester mKnoxLicenseRequester;

    private int mPendingCreateContainerRequestId = -1; // request Id of container create request (-1 if no pending request)

    private boolean isDeviceAdmin = false; // whether this app is a device admin (else request device admin in onCreate)
    private boolean mHasInitUI = false; // whether has drawn UI (is true only after licenses acquired successfully)

    private SharedPreferences mSharedPreferences; // preferences used for app-specific settings.
    /**
     * Taken from whichever preference fragment was shown last, host or container; until
     * drawContent sets it, getPrefBoolean falls back to defaults.
     */
    private PreferenceManager  mPreferenceManager;

    /**
     * Returns a manager for the first listed container, or null when licenses are not activated or
     * no container exists; hasContainer and the app install and uninstall paths read null as no
     * usable container.
     */
    private KnoxContainerManager getKnoxContainerManager() {
        KnoxContainerManager manager = null;
        if( mKnoxLicenseRequester.hasActivated()) {
            List<Integer> arrListContainers = KnoxContainerManager.getContainers();

            // use the first container
            for(Integer i : arrListContainers) {
                manager = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(this, i);
                break;
            }
        }
        return manager;
    }

    private int getKnoxContainerId() {
        // Picks the first id, the same container the manager lookups in this class use.
        List<Integer> arrListContainers = KnoxContainerManager.getContainers();
        // grab first container id...
        return arrListContainers.get(0);
    }

    @Override
    public boolean hasContainer() {
        return getKnoxContainerManager() != null;
    }

    @Override
    public void createContainer() {
        // Does nothing until licenses are activated.
        if( mKnoxLicenseRequester.hasActivated()) {
            Log.i(TAG, "createContainer");
            try {
                // The receiver is registered before the request is sent so the asynchronous
                // creation broadcast is caught; any exception from registering is ignored.
                registerReceiver(mCreationStatusReceiver, mIntentFilter);
            } catch(Exception e) {

            }

            // if no containers, create one
            if (getKnoxContainerManager() == null) {
                Log.i(TAG, "no container, creating...");
                // The id is kept so mCreationStatusReceiver can match the broadcast reporting this
                // request; the outcome itself arrives later.
                mPendingCreateContainerRequestId = KnoxContainerManager.createContainer("knox-b2b");
                Log.i(TAG, "requestID="+mPendingCreateContainerRequestId);
            } else {
                Log.i(TAG, "container already exists!");
            }
        }
    }

    @Override
    public void removeContainer() {
        if( mKnoxLicenseRequester.hasActivated()) {
            Log.i(TAG, "removeContainer");
            // The container profile is unregistered first because getNetworkAnalytics(false)
            // reaches the container side through a container manager, which no longer exists once
            // the container is removed.
            if (isNPAProfileRegistered(false)) {
                unregisterNPAProfile(false);
            }

            // grab all containers and remove
            List<Integer> arrListContainers = KnoxContainerManager.getContainers();

            // Removes every listed container, not only the first one used elsewhere; each status
            // code is only logged.
            for (Integer containerId : arrListContainers) {
                int stat = KnoxContainerManager.removeContainer(containerId);
                Log.i(TAG, "remove container result=" + stat);
            }
        }
    }

    /**
     * Returns the stored profile decoded from base64 into text with the platform default charset,
     * or an error message when none has been imported; the profile dialog shows the result as is.
     */
    public String getNVMProfileDecoded() {
        String decoded;
        if (!hasNVMProfile()) {
            decoded = "Error: No NVM profile imported";
        } else {
            String profileEncoded = mSharedPreferences.getString(NVM_PROFILE_ENCODED_KEY, null);

            // decode
            decoded = new String(Base64.decodeBase64(profileEncoded.getBytes()));
        }
        return decoded;
    }

    @Override
    public boolean hasNVMProfile() {
        return mSharedPreferences.getString(NVM_PROFILE_ENCODED_KEY, null) != null;
    }

    private boolean isNVMEnabled() {
        // NVM counts as enabled by default, including before any preference fragment exists.
        return getPrefBoolean(ENABLE_NVM_KEY, true);
    }

    private boolean getPrefBoolean(String key, boolean def) {
        // Reads through the preference manager of the fragment last shown; before that it returns
        // the given default.
        if (mPreferenceManager != null) {
            return mPreferenceManager.getSharedPreferences().getBoolean(key, def);
        }
        return def;
    }

    /**
     * Get AnyConnect package signature
     *
     * @return the signature, or null if AnyConnect is not installed
     */
    private String getACPackageSignature() {
        String sig = null;
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.cisco.anyconnect.vpn.android.avf", PackageManager.GET_SIGNATURES);
            // When the package has several signatures the loop keeps the last one; any failure,
            // such as the package not being installed, yields null, which getNPAProfile reports to
            // the user.
            for (Signature signature : info.signatures) {
                sig = signature.toCharsString();
            }
        } catch (Exception e) {
            sig = null;
        }
        return sig;
    }

    @Override
    public boolean isNPAProfileRegistered(boolean isHostProfile) {
        boolean registered = false;
        // Registration is judged by comparing the whole JSON text from getNPAProfile with each
        // registered profile, so a changed stored profile or client signature makes an existing
        // registration look unregistered; a null profile never matches.
        if( mKnoxLicenseRequester.hasActivated()) {
            NetworkAnalytics na = getNetworkAnalytics(isHostProfile);
            if (na != null) {
                String profile = getNPAProfile(isHostProfile);

                List<String> profiles = na.getNetworkMonitorProfiles();
                if (profiles != null) {
                    for (String p : profiles) {
                        if (p.equals(profile)) {
                            registered = true;
                            break;
                        }
                    }
                }
            }
        }

        return registered;
    }

    // get any (only) container manager, or null if none exist
    private KnoxContainerManager getContainerManager() {
        KnoxContainerManager manager = null;
        List<Integer> arrListContainers = KnoxContainerManager.getContainers();

        for(Integer i : arrListContainers) { // use the first container
            manager = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(this, i);
            break;
        }
        return manager;
    }

    /**
     * Get the NPA interface for registering profiles.
     * @param isHostProfile true iff the host profile interface is desired, false iff the container
     * profile interface should be returned.
     * @return the interface, or null if an error occured.
     */
    NetworkAnalytics getNetworkAnalytics(boolean isHostProfile) {
        NetworkAnalytics na = null;

        if (isDeviceAdmin) { // need DeviceAdmin for this to work (else return null)
            if( !isHostProfile) {
                // With no container the container-side interface stays null, which callers treat
                // as nothing to do.
                KnoxContainerManager kcm = getContainerManager();
                if (null != kcm) {
                    na = kcm.getNetworkAnalytics();
                }
            } else {
                na = NetworkAnalytics.getInstance(this);
            }
        }

        return na;
    }

    /**
     * Register a callback to be informed of NVM events.
     */
    @Override
    public void registerCallback(Callback cb) {
        mCallbacks.add(cb);
    }

    /**
     * Unregister a previously registered callback.
     */
    @Override
    public void unregisterCallback(Callback cb) {
        // remove drops only the first equal entry; a miss is logged rather than thrown.
        if (!mCallbacks.remove(cb)) {
            Log.e(TAG, "Failed to remove callback: "+cb);
        }
    }

    private String getNPAProfileName(boolean isHostProfile) {
        return isHostProfile ? HOST_NVM_PROFILE_NAME : CONTAINER_NVM_PROFILE_NAME;
    }

    private void unregisterNPAProfile(boolean isHostProfile) {
        if( !mKnoxLicenseRequester.hasActivated()) {
            Log.e(TAG, "Not unregistering NPA profile because license not activated.");
            return;
        }
        Log.i(TAG, "Unregistering NPA profile for: "+ (isHostProfile ? "Host":"Container"));
        // Unregistering goes by profile name, so it works even when the stored profile changed
        // since registration; a null interface (not device admin, or no container for the
        // container side) ends the call quietly.
        NetworkAnalytics na = getNetworkAnalytics(isHostProfile);
        if (null == na) {
            return;
        }
        int status = na.unregisterNetworkMonitorProfile(getNPAProfileName(isHostProfile));
        Log.i(TAG, "unregister status: "+ status);
    }

    /**
     * Returns an empty string when licenses are not activated, null when no profile is stored or
     * the client signature cannot be read (the latter also shows a toast), and otherwise the JSON
     * profile printed with 4-space indentation. That indentation is part of the text compared in
     * isNPAProfileRegistered and registerNPAProfile, so changing it makes earlier registrations
     * look different.
     */
    private String getNPAProfile(boolean isHostProfile) {
        String result = null;
        if( !mKnoxLicenseRequester.hasActivated()) {
            result = "";
        } else {
            String npaProfileName = isHostProfile ? HOST_NVM_PROFILE_NAME : CONTAINER_NVM_PROFILE_NAME;
            String nvmProfileEncoded = mSharedPreferences.getString(NVM_PROFILE_ENCODED_KEY, null);
            if (null != nvmProfileEncoded) {
                String acSig = getACPackageSignature();
                if( null == acSig) {
                    show("Error: Please check that AnyConnect is installed");
                } else {
                    int flags = 0XFFFF;
                    String packageName = "com.cisco.anyconnect.vpn.android.avf";
                    try {
                        // The vendor config carries the stored base64 profile unchanged, while the
                        // profile attributes bind it to the client package and its signature.
                        result = new JSONObject()
                                .put("NETWORK_ANALYTICS_PARAMETERS", new JSONObject()
                                        .put("profile_attribute", new JSONObject()
                                                .put("profile_name", npaProfileName)
                                                .put("package_name", packageName) // AC Android app package
                                                .put("package_signature", acSig) // AC Android app signature
                                                .put("flags", flags))
                                        .put("vendor", new JSONObject()
                                                .put("config",nvmProfileEncoded)))
                                .toString(4);
                    } catch (JSONException e) {
                        // JSONObject.put only throws for invalid names or values such as
                        // non-finite numbers, none of which are built here, so a failure is
                        // rethrown unchecked rather than handled.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void enableNVM(boolean isEnabled) {
        // Nothing is registered, unregistered or stored while licenses are inactive.
        if( !mKnoxLicenseRequester.hasActivated()) {
            Log.e(TAG, "KNOX license not activated");
            return;
        }
        boolean hasContainer = hasContainer();
        Log.i(TAG, (isEnabled ? "Enabling":"Disabling")+" NVM hasContainer="+hasContainer);
        // The host profile is always handled; the container profile only when a container exists,
        // so a container created later gets its profile from mCreationStatusReceiver calling
        // enableNVM(true).
        if (isEnabled) {
            registerNPAProfile(true);
            if( hasContainer) {
                registerNPAProfile(false);
            }
        } else {
            unregisterNPAProfile(true);
            if( hasContainer) {
                unregisterNPAProfile(false);
            }
        }
        // commit writes synchronously, so the flag is on disk when enableNVM returns.
        mSharedPreferences.edit().putBoolean(ENABLE_NVM_KEY, isEnabled).commit();
    }

    private void registerNPAProfile(boolean isHostProfile) {
        // Called only from enableNVM after its license check, so getNPAProfile's empty-string case
        // does not reach here; a null interface or null profile ends the call quietly.
        Log.i(TAG, "registering NPA for "+ (isHostProfile ? "Host":"Container"));
        NetworkAnalytics na = getNetworkAnalytics(isHostProfile);
        String npaProfile = getNPAProfile(isHostProfile);
        if (null == na || null == npaProfile) {
            return;
        }

        // check if profile already registered
        List<String> existingProfiles = na.getNetworkMonitorProfiles();
        if (null != existingProfiles) {
            boolean found = false;
            for (String existingProfile : existingProfiles) {
                // An exact text match means the same content is already registered, so nothing is
                // redone and no callbacks fire.
                if (existingProfile.equals(npaProfile)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                Log.i(TAG, "Skipping because profile already registered");
                return;
            }
        }

        Log.i(TAG, "Registering NPA Profile: " + npaProfile);
        // Clearing any profile under the same name first lets a changed profile replace an older
        // one; the status of this unregister is ignored because there may be nothing to remove.
        na.unregisterNetworkMonitorProfile(getNPAProfileName(isHostProfile)); // try to unregister (ignore failures)
        int status = na.registerNetworkMonitorProfile(npaProfile);
        Log.i(TAG, "register returned: " + status);

        // Only status 0 counts as success; then listeners are told and the client app is started,
        // while any other status is just logged.
        if (status == 0) {
            show("Successfully registered visibility profile");
            for (Callback l : mCallbacks) {
                l.onNVMProfileRegistered();
            }
            launchAnyConnect();
        }
    }

    private boolean hasLaunchedAnyConnect() {
        return mSharedPreferences.getBoolean(HAS_LAUNCHED_AC_KEY, false);
    }

    private void setLaunchedAnyConnect() {
        mSharedPreferences.edit().putBoolean(HAS_LAUNCHED_AC_KEY, true).commit();
    }

    /**
     * Starts the client app through the enterprise application policy after a successful
     * registration; the launched flag is stored even when startApp returns false, so a failed
     * start is not retried later.
     */
    private void launchAnyConnect() {
        // start AnyConnect
        if( !hasLaunchedAnyConnect()) {
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) getSystemService("enterprise_policy");
            Log.i(TAG, "starting AC");
            boolean startResult = edm.getApplicationPolicy().startApp("com.cisco.anyconnect.vpn.android.avf", null);
            Log.i(TAG, "startResult="+startResult);
            setLaunchedAnyConnect();
        }

    }

    @Override
    public void show(final String msg) {
        // Posting to the UI thread lets background code call show; the message is also logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NvmAdminActivity.this, msg, Toast.LENGTH_SHORT).show();
                Log.i(TAG, msg);
            }
        });
    }

    private void updatePreferenceDisplay() {
    }

    /**
     * Handle the license activation result and hide the spinner.
     */
    @Override
    public void onKnoxLicenseResult(boolean stat) {
        // On success the UI is drawn and then the keys held by the requester are saved, so the
        // next requestLicenses reuses exactly the keys that activated. On failure the key prompt
        // reappears with a failure message; either way the spinner is hidden.
        Log.i(TAG, "onKnoxLicenseResult");
        if (stat) {
            drawContent();

            Log.i(TAG, "KNOX licenses activated; saving");
            mSharedPreferences.edit().putString(ELM_LICENSE_PREF_KEY, mKnoxLicenseRequester.getLicense(KnoxLicenseRequester.KnoxLicenseType.EDM_LICENSE)).commit();
            mSharedPreferences.edit().putString(KNOX_LICENSE_PREF_KEY, mKnoxLicenseRequester.getLicense(KnoxLicenseRequester.KnoxLicenseType.KNOX_LICENSE)).commit();
        } else {
            Log.i(TAG, "KNOX licenses failed to activate");
            promptForLicenses(getString(R.string.activate_license_failed));
        }
        hideSpinner(); // in case showing
    }

    /**
     * Convenience class for loading an NVM profile from URI
     */
    private class LoadNVMProfileTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... urls) {
            String content;
            try {
                int count = urls.length;
                // More than one argument is rejected with a RuntimeException, which the
                // IOException handler below does not catch.
                if (count > 1) {
                    throw new RuntimeException("Unexpected number of URL: "+count);
                }
                String path = urls[0];
                if( path.startsWith("file://")) {
                    path = path.replace("file://", "");
                    Log.i(TAG, "new NVM profile from disk: " + path);
                    content = FileUtils.readFileToString(new File(path));
                } else if( path.startsWith("content://")) {
                    // the generic file picker returns a content URI
                    InputStream is = getContentResolver().openInputStream(Uri.parse(path));
                    content = IOUtils.toString(is, "UTF-8");
                    is.close();
                } else {
                    // assume http
                    URL url = new URL(path);
                    // Any other string is opened with URL.openStream, which covers the https URLs
                    // built by importNVMProfileFromURI.
                    InputStream is = url.openStream();
                    StringWriter writer = new StringWriter();
                    IOUtils.copy(is, writer, "UTF-8");
                    is.close();
                    content = writer.toString();

                }
            } catch (IOException e) {
                // A null result tells onPostExecute to report the failure to the user.
                Log.e(TAG, "Failed to download file url=" + urls[0], e);
                content = null;
            }

            return content;
        }

        @Override
        protected void onPostExecute(String nvmProfile) {
            if( null == nvmProfile) {
                show("Failed to load profile. Please check the path or URL");
            } else {
                Log.i(TAG, "loaded profile: " + nvmProfile);

                // encode (only if not detected to be encoded!)
                String nvmProfileEncoded = nvmProfile;
                // The whole text must be groups of four base64 characters, the last group allowing
                // one or two '=' pads: "abcd" matches and is stored as is, while "abc" (three
                // characters, no padding) or any text with spaces, line breaks or '<' does not and
                // is encoded. Plain text made only of base64 characters with a length that is a
                // multiple of four is therefore taken as already encoded.
                String regex = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";
                if( nvmProfile.matches(regex)) {
                    Log.i(TAG, "profile already encoded");
                } else {
                    nvmProfileEncoded = new String(Base64.encodeBase64(nvmProfile.getBytes()));
                }

                // Replaces any earlier profile; from here hasNVMProfile is true.
                mSharedPreferences.edit().putString(NVM_PROFILE_ENCODED_KEY, nvmProfileEncoded).commit();

                for (Callback l: mCallbacks) {
                    l.onNVMProfileImported();
                }

                // start NPA profile now (if enabled)
                if( isNVMEnabled()) {
                    enableNVM(true);
                }
            }
        }
    }

    /**
     * Prompt for a URI and load the NVM profile from it.
     */
    private void importNVMProfileFromURI() {
        // The typed text is loaded asynchronously when ok is pressed; cancel and back do nothing.
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Enter URI")
                .setCancelable(true)
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                })
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = input.getText().toString();
                        if (!url.startsWith("http")) {
                            url = "https://" + url;
                        }
                        Log.i(TAG, "Importing url=" + url);
                        new LoadNVMProfileTask().execute(url);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setView(input);
        alertDialog.show();
    }

    /**
     * Import NVM profile from either internal or external file.
     */
    private void importNVMProfileFromFile() {
        // Generic picker for any file type; its result arrives in onActivityResult under
        // CHOOSE_FILE_REQUESTCODE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("*/*");

        final Intent sIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        sIntent.putExtra("CONTENT_TYPE", "*/*");
        sIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        // When the device file manager's pick action resolves, the chooser lists it with the
        // generic picker added as an initial choice; otherwise only the generic picker is offered.
        if (getPackageManager().resolveActivity(sIntent, 0) != null) {
            chooserIntent = Intent.createChooser(sIntent, "Open file");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
        } else {
            chooserIntent = Intent.createChooser(intent, "Open file");
        }

        try {
            startActivityForResult(chooserIntent, CHOOSE_FILE_REQUESTCODE);
        } catch (ActivityNotFoundException e) {
            // Raised when nothing can handle the chooser; the user only gets a toast.
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult req="+requestCode+" result="+resultCode);
        // Results other than RESULT_OK are dropped without calling super, as are unknown request
        // codes through the early return below.
        if( Activity.RESULT_OK == resultCode) {
            if( CHOOSE_FILE_REQUESTCODE == requestCode) {
                // display the profile path
                String fpath = data.getDataString();
                Log.i(TAG, "picked file fpath="+fpath);

                new LoadNVMProfileTask().execute(fpath);
            } else if( REQUEST_INSTALL_CONTAINER_APP == requestCode) {
                ArrayList<String> selectedApps = data.getStringArrayListExtra(AppPickerActivity.SELECTED_PACKAGE_NAMES);
                Log.i(TAG, "install container apps=" + selectedApps);

                // Null until the license is activated and a container exists; each install then fails.
                KnoxContainerManager kcm = getKnoxContainerManager();
                // The stored set is copied because the set returned by getStringSet must not be
                // modified in place.
                Set<String> installedApps = new HashSet<String>(mSharedPreferences.getStringSet(INSTALLED_APPS, new HashSet<String>()));

                // install each package
                for (String pkgname : selectedApps) {
                    boolean stat = kcm != null && kcm.getApplicationPolicy().installApplication(pkgname);
                    show(stat ? "Install success" : " Install failed");

                    // Only successful installs are recorded, so the removal picker lists only apps
                    // that really went into the container.
                    if (stat) {
                        installedApps.add(pkgname);
                    }
                }

                mSharedPreferences.edit().putStringSet(INSTALLED_APPS, installedApps).commit();
            } else if( REQUEST_UNINSTALL_CONTAINER_APP == requestCode) {
                List<String> selectedApps = data.getStringArrayListExtra(AppPickerActivity.SELECTED_PACKAGE_NAMES);
                Log.i(TAG, "uninstall container app pkgname=" + selectedApps);

                KnoxContainerManager kcm = getKnoxContainerManager();
                Set<String> installedApps = new HashSet<String>(mSharedPreferences.getStringSet(INSTALLED_APPS, new HashSet<String>()));

                // uninstall each package
                for (String pkgname : selectedApps) {
                    boolean stat = kcm != null && kcm.getApplicationPolicy().uninstallApplication(pkgname, false);
                    show(stat ? "Uninstall success" : " Uninstall failed");

                    // The package leaves the record whether or not the uninstall succeeded, so a
                    // failed uninstall no longer appears in the removal picker.
                    installedApps.remove(pkgname);
                }

                mSharedPreferences.edit().putStringSet(INSTALLED_APPS, installedApps).commit();
            } else {
                Log.e(TAG, "Unexpected activity result: requestCode="+requestCode);
                return;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void requestInstallContainerApp() {
        // Offers every launcher activity except the client app and this app; the package names
        // chosen come back in onActivityResult under REQUEST_INSTALL_CONTAINER_APP.
        Log.i(TAG, "requesting install container app");

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);
        List<ResolveInfo> filteredList = new ArrayList<ResolveInfo>();
        for(ResolveInfo info : pkgAppsList) {
            if( !info.activityInfo.packageName.equals("com.cisco.anyconnect.vpn.android.avf") &&
                    !info.activityInfo.packageName.equals(getPackageName())) { // all launchable apps except AC and this app
                filteredList.add(info);
            }
        }

        Intent launchIntent = new Intent(this, AppPickerActivity.class);
        launchIntent.putParcelableArrayListExtra(AppPickerActivity.APPS_EXTRA, new ArrayList<ResolveInfo>(filteredList));
        startActivityForResult(launchIntent, REQUEST_INSTALL_CONTAINER_APP);
    }

    @Override
    public void requestRemoveContainerApp() {
        // Offers only launcher activities whose package is in the recorded set; recorded packages
        // that the launcher query here does not return are not offered.
        Log.i(TAG, "requesting uninstall container app");

        getKnoxContainerManager();
        Set<String> installedApps = mSharedPreferences.getStringSet(INSTALLED_APPS, new HashSet<String>());

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);

        List<ResolveInfo> filteredList = new ArrayList<ResolveInfo>();

        for(ResolveInfo info : pkgAppsList) {
            if( installedApps.contains(info.activityInfo.packageName)) {
                filteredList.add(info);
            }
        }

        Intent launchIntent = new Intent(this, AppPickerActivity.class);
        launchIntent.putParcelableArrayListExtra(AppPickerActivity.APPS_EXTRA, new ArrayList<ResolveInfo>(filteredList));
        startActivityForResult(launchIntent, REQUEST_UNINSTALL_CONTAINER_APP);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant leads straight to the import dialog; a denial does nothing further.
        if( REQUEST_EXTERNAL_STORAGE_PERMISSION != requestCode) {
            Log.e(TAG, "Ignoring unknown granted permission: "+requestCode);
        } else if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showImportNVMProfileDialog(); // permission now granted, show import profile dialog
        }
    }

    private void drawContent() {
        // Runs once per activity instance: later calls, such as after a repeated license
        // activation, return without redrawing.
        if( !mHasInitUI) {
            mHasInitUI = true;
            setContentView(R.layout.activity_nvm_admin);

            // After recreation the fragment manager may already hold the host fragment under its
            // tag, so it is reused instead of duplicated; only a new one is handed this activity.
            HostFragment hostFragment = (HostFragment) getSupportFragmentManager().findFragmentByTag(HostFragment.FRAGMENT_TAG);
            if (hostFragment == null) {
                Log.i(TAG, "creating new host fragment");
                hostFragment = new HostFragment();
                hostFragment.setNVMAdmin(this);
            }

            // set the preference manager from this fragment
            mPreferenceManager = hostFragment.getPreferenceManager();

            // Put the fragment into the fragment container.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, hostFragment, HostFragment.FRAGMENT_TAG);
            ft.commit();
        }
    }

    /**
     * Offers "File System" (index 0, file picker) and "URI" (index 1, typed address); both end in
     * LoadNVMProfileTask.
     */
    void showImportNVMProfileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Select Import Option");
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                // Backing out reports RESULT_CANCELED to whatever started this activity for a
                // result.
                setResult(Activity.RESULT_CANCELED);
            }
        });

        final CharSequence[] options = {"File System",
                "URI"};

        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selectedItem) {
                dialog.dismiss();

                switch (selectedItem) {
                    case 0:
                        importNVMProfileFromFile();
                        break;

                    case 1:
                        importNVMProfileFromURI();
                        break;
                }
            }
        });

        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Declare broadcast receiver for container creation event.
     */
    private BroadcastReceiver mCreationStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Without extras the request id stays -1 and the status -1014; if no request is
            // pending the id is also -1, so the event matches, is logged as a failed creation and
            // the receiver is unregistered.
            int requestid = -1;
            int statusCode = -1014;
            Bundle extras = intent.getExtras();

            if (extras != null) {
                requestid = extras.getInt("requestId");
                // code resides in "code".
                statusCode = extras.getInt("code");
            }

            Log.i(TAG, "received create container result for request: "+requestid);
            // Broadcasts for other requests are ignored and the receiver stays registered for the
            // awaited one.
            if( requestid != mPendingCreateContainerRequestId) {
                Log.w(TAG, "ignoring unexpected creation id");
            } else {

                // A non-negative code means success: listeners are told first, then
                // enableNVM(true) registers the container profile now that a container exists,
                // then device and container policies are set.
                if (statusCode >= 0) {
                    Log.i(TAG, "container created");
                    for (Callback l: mCallbacks) {
                        l.onContainerCreated();
                    }

                    // start up NVM if enabled (and now has container)
                    if( isNVMEnabled()) {
                        enableNVM(true);
                    }

                    // enable screen capture on the device
                    EnterpriseDeviceManager edm = (EnterpriseDeviceManager) getSystemService("enterprise_policy");
                    RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
                    Log.i(TAG, "is screen capture enabled? " + restrictionPolicy.isScreenCaptureEnabled(true));
                    if( restrictionPolicy.setScreenCapture(true)) {
                        Log.i(TAG, "enabled screen capture");
                    } else {
                        Log.i(TAG, "failed to enable screen capture");
                    }

                    // if container is available
                    KnoxContainerManager kcm = getContainerManager();
                    if( null != kcm) {
                        Log.i(TAG, kcm.getContainerConfigurationPolicy().allowRemoteControl(true) ? "enabled remote control" : "disabled remote control");

                        // enable screen capture for this container
                        RestrictionPolicy rp = kcm.getRestrictionPolicy();
                        Log.i(TAG, "is knox screen capture enabled? " + rp.isScreenCaptureEnabled(true));
                        if( rp.setScreenCapture(true)) {
                            Log.i(TAG, "enabled screen capture");
                        } else {
                            Log.i(TAG, "failed to enable screen capture");
                        }
                    }
                    // USB debugging is only switched on when it is off; a SecurityException from
                    // the policy call is logged and creation still counts as done.
                    if( restrictionPolicy.isUsbDebuggingEnabled()) {
                        Log.i(TAG, "USB debug already enabled");
                    } else {
                        Log.i(TAG, "Enabling USB debugging");
                        try {
                            if (restrictionPolicy.setUsbDebuggingEnabled(true)) {
                                Log.i(TAG, "enabled adb debugging");
                            } else {
                                Log.i(TAG, "failed to enable adb debugging");
                            }
                        } catch (SecurityException e) {
                            Log.w(TAG, "SecurityException: " + e);
                        }
                    }
                } else {
                    Log.e(TAG, "container creation failed: "+statusCode);
                }

                // Unregistered only after the matching result; an IllegalArgumentException means
                // it was not registered, which is printed and ignored.
                try {
                    unregisterReceiver(this);
                } catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Request KNOX license entry (if it has not previously been obtained). If it has previously been
     * obtained, request activation of the saved licenses.
     */
    private void requestLicenses() {
        // Both saved keys are needed to activate silently; if either is missing the user is asked
        // for both.
        String savedEDMKey = mSharedPreferences.getString(ELM_LICENSE_PREF_KEY, null);
        String savedKnoxKey = mSharedPreferences.getString(KNOX_LICENSE_PREF_KEY, null);
        if (savedEDMKey == null || savedKnoxKey == null) {
            promptForLicenses(null);
        } else {
            // saved license keys exist; set then request activation
            mKnoxLicenseRequester.setLicense(KnoxLicenseRequester.KnoxLicenseType.EDM_LICENSE, savedEDMKey);
            mKnoxLicenseRequester.setLicense(KnoxLicenseRequester.KnoxLicenseType.KNOX_LICENSE, savedKnoxKey);
            // Activation runs asynchronously and ends in onKnoxLicenseResult, which hides the
            // spinner started next.
            mKnoxLicenseRequester.requestLicenses();
            showSpinner();
        }
    }

    /**
     * Handle incoming intents.
     */
    void onIntentReceived(Intent intent) {
        // Reached through onNewIntent, so it only sees intents for an already running activity; a
        // fresh start checks admin status in onCreate instead.
        if (DEVICE_ADMIN_ACTIVE_ACTION.equals(intent.getAction())) {
            isDeviceAdmin = true;

            requestLicenses();
        } else if (SHOW_IMPORT_NVM_PROFILE_ACTION.equals(intent.getAction())) {
            // Storage access is checked before importing; when it has to be requested,
            // onRequestPermissionsResult opens the dialog after the grant.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                showImportNVMProfileDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_PERMISSION);
            }
        } else if (SHOW_NVM_PROFILE_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "showing NVM Profile");
            AlertDialog ad = new AlertDialog.Builder(this)
                    .setTitle("NVM Profile")
                    .setMessage(getNVMProfileDecoded())
                    .setCancelable(true)
                    .create();
            ad.show();
            ((TextView)ad.findViewById(android.R.id.message)).setTextSize(12);
        } else if (IMPORT_LICENSES_ACTION.equals(intent.getAction())) {
            promptForLicenses(null);
        } else if( SEND_FEEDBACK_ACTION.equals(intent.getAction())) {
            sendFeedback();
        }
    }

    /**
     * Returns matching log lines, or whatever was gathered before an IOException, which may be
     * nothing.
     */
    public static StringBuilder getLog() {
        StringBuilder builder = new StringBuilder();
        try {
            // Runs logcat to dump the current buffer and exit, in threadtime format, keeping
            // entries of info level and above.
            String[] command = new String[]{"logcat", "-d", "-v", "threadtime", "*:I"};
            Process process = Runtime.getRuntime().exec(command);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while(true) {
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                // include everything from nvm,networkanalytics,knox
                Pattern pattern = Pattern.compile("nvm|networkanalytics|knox", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(line);
                if( matcher.find()) {
                    builder.append(line).append("\n\n");
                }
            }
            bufferedReader.close();
            process.destroy();

        } catch (IOException ex) {
            Log.e(TAG, "getLog failed", ex);
        }

        return builder;
    }

    /**
     * Builds the feedback body from the user's text and device details, attaches the filtered log,
     * and hands the message to an email app chosen by the user.
     */
    private void sendEmail(String msg) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        StringBuilder sb = new StringBuilder();
        sb.append("FEEDBACK\n");
        sb.append("-------------------------\n");
        sb.append(msg);
        sb.append("\n\n");

        // A HashMap gives no fixed order, so the details may appear in any order in the email.
        Map<String,String> auxInfo = new HashMap<String,String>();
        auxInfo.put("Device", android.os.Build.DEVICE);
        auxInfo.put("Model", android.os.Build.MODEL);
        auxInfo.put("Android Version", android.os.Build.VERSION.RELEASE);

        auxInfo.put("Knox Version", EnterpriseKnoxManager.getInstance().getVersion().toString());

        sb.append("ADDITIONAL INFO\n");
        sb.append("-------------------------\n");
        for (Map.Entry<String, String> entry : auxInfo.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }

        sb.append("\n\n");

        // add logs to attachment
        Uri attachmentUri;
        try {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "nvm_admin_logs.txt");
            FileWriter writer = new FileWriter(file);
            writer.write(getLog().toString());
            writer.close();
            attachmentUri = Uri.parse(file.getAbsolutePath());
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+attachmentUri));
        } catch( Exception e) {
            sb.append("Error attaching logs!");
            sb.append(e.toString());
        }

        // The message/rfc822 type narrows the chooser to email apps.
        emailIntent.setType("message/rfc822");
        String subject = "NVM:Feedback:Android";
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {FEEDBACK_EMAIL_ADDRESS});

        startActivity(Intent.createChooser(emailIntent, "Select Email App"));
    }

    private void sendFeedback() {

        // A multi-line input of at least three lines; only ok sends, and back simply closes the
        // dialog.
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setSingleLine(false);
        input.setMinLines(3);
        input.setGravity(Gravity.TOP);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);


        AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle("Send Feedback")
                .setCancelable(true)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendEmail(input.getText().toString());
                    }
                }).create();

        ad.setView(input);
        input.requestFocus();
        input.setHint("Your feedback...");
        ad.show();
    }

    /**
     * Show disclaimer message (until it has been accepted).
     */
    private void showDisclaimer() {
        // Shown on each start until ok is pressed; dismissing with back records nothing, so the
        // disclaimer appears again next time.
        if (!mSharedPreferences.getBoolean(SHOWED_DISCLAIMER_KEY, false)) {
            AlertDialog ad = new AlertDialog.Builder(this)
                    .setTitle("Disclaimer")
                    .setMessage("")
                    .setCancelable(true)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mSharedPreferences.edit().putBoolean(SHOWED_DISCLAIMER_KEY, true).commit();
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Refusing the disclaimer closes the activity.
                            finish();
                        }
                    }).create();
            ad.show();

            TextView textView = (TextView) ad.findViewById(android.R.id.message);
            textView.setTextIsSelectable(true);
            // The disclaimer resource is rendered as HTML, and the link movement method makes its
            // links clickable.
            textView.setText(Html.fromHtml(getString(R.string.disclaimer)), TextView.BufferType.SPANNABLE);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Prompt user for EDM and KNOX license
     */
    private void promptForLicenses(String msg) {
        // The prompt both collects keys and guards startup: when licenses are not yet activated,
        // every way out except entering a new key closes the activity.
        final ScrollView sv = (ScrollView) getLayoutInflater().inflate(R.layout.import_licenses, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle("Enter License Keys")
            .setCancelable(true)
            .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(!mKnoxLicenseRequester.hasActivated()) {
                        finish();
                    }
                }
            })
            .setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(!mKnoxLicenseRequester.hasActivated()) {
                        finish();
                    }
                }
            })
            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // get the license keys from the edit views
                    final EditText et = (EditText) sv.findViewById(R.id.elm_key);
                    String elmKey = et.getText().toString();
                    final EditText et1 = (EditText) sv.findViewById(R.id.knox_key);
                    String knoxKey = et1.getText().toString();

                    String oldElmKey = mSharedPreferences.getString(ELM_LICENSE_PREF_KEY, null);
                    String oldKnoxKey = mSharedPreferences.getString(KNOX_LICENSE_PREF_KEY, null);

                    boolean hasChange = false;

                    // set changed licenses for the request...
                    if( !elmKey.isEmpty() && !elmKey.equals(oldElmKey)) {
                        Log.i(TAG, "ELM license changed");
                        mKnoxLicenseRequester.setLicense(KnoxLicenseRequester.KnoxLicenseType.EDM_LICENSE, elmKey);
                        hasChange = true;
                    }
                    if( !knoxKey.isEmpty() && !knoxKey.equals(oldKnoxKey)) {
                        Log.i(TAG, "KNOX license changed");
                        mKnoxLicenseRequester.setLicense(KnoxLicenseRequester.KnoxLicenseType.KNOX_LICENSE, knoxKey);
                        hasChange = true;
                    }

                    // if either has changed, request new activation
                    if( hasChange) {
                        Log.i(TAG, "license changed; requesting");
                        // Activation answers in onKnoxLicenseResult; drawContent runs right away,
                        // so the screen appears before the result and a later success does not
                        // redraw it.
                        mKnoxLicenseRequester.requestLicenses();
                        showSpinner();
                        drawContent();
                    } else {
                        // same; if previous activation, ignore; else exit
                        if (!mKnoxLicenseRequester.hasActivated()) {
                            finish();
                        }
                    }
                }
            });

        // The message is shown only when one is given, e.g. the failure text from
        // onKnoxLicenseResult.
        if( null != msg) {
            builder.setMessage(msg);
        }
        AlertDialog ad = builder.create();
        ad.setView(sv);
        ad.show();
    }

    /**
     * Handle intents delivered to the running activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Routes intents sent to the running activity, such as those from AdminReceiver or the
        // fragments, into onIntentReceived.
        super.onNewIntent(intent);
        onIntentReceived(intent);
    }

    /**
     * Apply application configuration.
     */
    private void applyRestrictions() {
        Log.i(TAG, "applying restrictions");
        // Reads the managed app configuration bundle for the profile and license entries and logs
        // the profile value.
        RestrictionsManager rm = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle bundle = rm.getApplicationRestrictions();
        String nvmProfile = bundle.getString(NVM_PROFILE_RESTRICTION_KEY);
        bundle.getString(KNOX_LICENSE_RESTRICTION_KEY);
        bundle.getString(ELM_LICENSE_RESTRICTION_KEY);

        Log.i(TAG, "got NVM profile from restrictions: " + nvmProfile);
    }

    /**
     * Check that KNOX version requirements are satisfied (above 2.7).
     * @return true iff the prerequisite requirements are met.
     */
    private boolean checkPrereq() {
        // Returns true only when the Knox version is newer than 2.7 and NetworkAnalytics gives an
        // instance.
        boolean prereqMet = false;
        try {
            Log.i(TAG, "Checking prereqs: KnoxVersion="+ EnterpriseKnoxManager.getInstance().getVersion());
            // Versions are compared by enum order, so 2.7 itself and anything before it fail.
            if( EnterpriseKnoxManager.getInstance().getVersion().ordinal() <= EnterpriseKnoxManager.EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_7.ordinal()) {
                throw new Exception("Knox version insufficient");
            }

            // poke NetworkAnalytics API
            if( null != NetworkAnalytics.getInstance(this)) {
                // A null instance without an exception returns false with no dialog, and onCreate
                // then stops.
                prereqMet = true;
            }
        } catch( Exception e) {
            Log.e(TAG, "Prerequisites failed", e);
            // The dialog's button closes the activity.
            new AlertDialog.Builder(this)
                    .setTitle("Device not Supported")
                    .setMessage("NVM is not supported on your device.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        return prereqMet;
    }

    /**
     * Nothing is written here, and super is not called, so the state super would save, such as the
     * fragment manager's, is not kept.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check basic reqs
        if( !checkPrereq()) {
            return;
        }

        EnterpriseKnoxManager mgr = EnterpriseKnoxManager.getInstance();
        EnterpriseKnoxManager.EnterpriseKnoxSdkVersion ver = mgr.getVersion();
        Log.i(TAG, "EnterpriseKnoxSdkVersion ver=" + ver.name());

        // Preferences are opened only after the prerequisite check has passed.
        mSharedPreferences = getSharedPreferences(DEFAULT_PREFERENCES_FILE, MODE_PRIVATE);

        // Prompt user for device administrator permission
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        isDeviceAdmin = dpm.isAdminActive(new ComponentName(this, AdminReceiver.class));
        // Without admin rights the system prompt is started and this instance finishes;
        // AdminReceiver.onEnabled later starts the activity again with DEVICE_ADMIN_ACTIVE_ACTION.
        if( !isDeviceAdmin) {
            Log.i(TAG, "No device admin; requesting device admin");
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AdminReceiver.class));
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Enable Device Admin for App Tunneling Connection");
            startActivity(intent);
            finish();
        } else {
            // request from the set of requestable licensable features (also when recreated, as
            // the new activity has neither the requester nor the drawn screen)
            mKnoxLicenseRequester = new KnoxLicenseRequester(this, this);
            requestLicenses();

            // only on a fresh start, not when recreated from saved state
            if( null == savedInstanceState) {
                // show disclaimer
                showDisclaimer();
            }

            // listen for container creation status events
            mIntentFilter = new IntentFilter();
            // Only the container creation status action is matched; createContainer uses this
            // filter to register mCreationStatusReceiver.
            mIntentFilter.addAction("com.samsung.knox.container.creation.status");
        }
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        // Opens a nested preference screen in a new ContainerFragment on top of the current one,
        // with back returning to the previous screen.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Add this fragment to the fragment_container view,
        // and add the transaction to the back stack so the user can navigate back
        ContainerFragment containerFragment = new ContainerFragment();
        containerFragment.setNVMAdmin(this);

        // set the preference manager from this fragment
        mPreferenceManager = containerFragment.getPreferenceManager();

        // necessary to populate preference screen when addPreferencesFromResource called
        Bundle args = new Bundle();
        // The root key makes the new fragment show only that nested screen.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
        containerFragment.setArguments(args);

        ft.add(R.id.fragment_container, containerFragment, preferenceScreen.getKey());

        // Add this transaction to the back stack (by the key of the preference to return)
        ft.addToBackStack(preferenceScreen.getKey());
        ft.commit();
        // The action bar takes the nested screen's title; resetTitle restores the activity title.
        getSupportActionBar().setTitle(preferenceScreen.getTitle());

        return true;
    }


    public void resetTitle() {
        // Sets the action bar title back to the activity title after a nested screen's title was
        // shown.
        getSupportActionBar().setTitle(getTitle());
    }

    /**
     * Device admin receiver whose onEnabled relaunches the activity with
     * DEVICE_ADMIN_ACTIVE_ACTION once admin rights are granted, so license activation can start;
     * any error in that launch is only logged.
     */
    public static class AdminReceiver extends DeviceAdminReceiver {
        private static final String ENTITY_NAME = "DeviceAdminReceiver";

        @Override
        public void onEnabled(Context context, Intent intent) {
            try {
                Log.i(TAG, "Device admin enabled");
                Intent msgIntent = new Intent(context, NvmAdminActivity.class);
                msgIntent.setAction(DEVICE_ADMIN_ACTIVE_ACTION);
                // The receiver's context is not an activity, so the start needs a new task.
                msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(msgIntent);
            } catch (Exception e) {
                Log.i(TAG, "onEnable failed: ", e);
            }
        }
    }

    /**
     * Fires 60 seconds after showSpinner unless hideSpinner removes it first; the spinner can be
     * cancelled by the user, so this toast can still follow.
     */
    Runnable onSpinnerTimeout = new Runnable() {
        @Override
        public void run() {
            hideSpinner();
            show("Timed out initializing");
        }
    };

    void showSpinner() {
        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Activating Licenses");
        mProgress.setMessage("Please wait...");
        mProgress.setCancelable(true);
        mProgress.show();
        // The delay is in milliseconds: 60000 is 60 seconds.
        mHandler.postDelayed(onSpinnerTimeout, 60000);
    }

    void hideSpinner() {
        try {
            if (mProgress != null) {
                mProgress.dismiss();
            }
            // Removing the pending timeout keeps a later timed-out toast from appearing;
            // exceptions from dismissing are ignored.
            mHandler.removeCallbacks(onSpinnerTimeout);
        } catch (Exception ignored) {
        }
    }
}
