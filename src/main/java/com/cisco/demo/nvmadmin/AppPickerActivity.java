package com.cisco.demo.nvmadmin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a grid of application icons from which the administrator can select
 * any number of apps. The activity returns a list of package names for the
 * selected apps.
 */
public class AppPickerActivity extends AppCompatActivity {
  public static final String TAG = "nvm_admin";
  /** The package name of the selected apps the admin has chosen */
  public static final String SELECTED_PACKAGE_NAMES = "package_name";
  /** Extra in the intent that should specify which apps to show in the gridview*/
  public static final String APPS_EXTRA = "apps";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.app_picker);

    /* Populate the list of applications from the passed in ResolveInfo list */
    List<ResolveInfo> apps = getIntent().getParcelableArrayListExtra(APPS_EXTRA);
    // Built in the same order as apps, so a grid position indexes both lists alike.
    final List<AppEntry> appEntries = new ArrayList<>();
    for (ResolveInfo app : apps) {
      // Label and icon are loaded once here, not on every getView call.
      appEntries.add(new AppEntry(app, this));
    }

    /* Display the list of apps in the gridview */
    GridView gridview = (GridView) findViewById(R.id.gridview);
    final BaseAdapter adapter = new AppEntryAdapter(this, appEntries);
    gridview.setAdapter(adapter);
    // The selection shown comes from AppEntry.isSelected, not from the grid's checked state.
    gridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

    /* When "Save" is hit, inform the calling activity of the list of package names selected. */
    Button saveButton = (Button)findViewById(R.id.saveButton);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Walks appEntries, so the result keeps grid order and reflects the toggled state.
        ArrayList<String> selectedApps = new ArrayList<>();
        for (AppEntry appEntry : appEntries) {
          if (appEntry.isSelected()) {
            selectedApps.add(appEntry.getPackageName());
          }
        }
        Log.i(TAG, "selectedApps: " + selectedApps);
        Intent outIntent = new Intent();
        outIntent.putStringArrayListExtra(SELECTED_PACKAGE_NAMES, selectedApps);
        setResult(RESULT_OK, outIntent);
        finish();
      }
    });

    Button cancelButton = (Button)findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });

    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Position is valid for both appEntries and apps because they were built in step.
        AppEntry appEntry = appEntries.get(position);
        // Toggling again deselects; the redraw that follows repaints the background.
        appEntry.toggleSelected();
        adapter.notifyDataSetChanged();
        // just convenience to demonstrate that we can get the package name here as well
        ResolveInfo selectedApp = apps.get(position);
        String packageName = selectedApp.activityInfo.packageName;
        Log.i(TAG, "selected: " + packageName);
      }
    });
  }

  /**
   * Represents one application entry we are to display to the administrator. Uses the ResolveInfo
   * structure as a base.
   */
  static class AppEntry {

    /**
     * Selection lives only in this object, so it is lost if the activity is recreated.
     */
    private final ResolveInfo mResolveInfo;
    private final String mLabel;
    private final Context mContext;
    private final Drawable mDrawable;
    private boolean mSelected = false;

    public AppEntry(ResolveInfo resolveInfo, Context context) {
      mResolveInfo = resolveInfo;
      mContext = context;
      mLabel = mResolveInfo.loadLabel(mContext.getPackageManager()).toString();
      mDrawable = mResolveInfo.loadIcon(mContext.getPackageManager());
    }

    public String getPackageName() {
      return mResolveInfo.activityInfo.packageName;
    }

    public Drawable getIconDrawable() {
      return mDrawable;
    }

    public String getLabel() {
      return mLabel;
    }

    /**
     * Flips the state, so a second tap on the same cell undoes the first.
     */
    public void toggleSelected() {
      mSelected = !mSelected;
    }

    public boolean isSelected() {
      return mSelected;
    }
}
}
