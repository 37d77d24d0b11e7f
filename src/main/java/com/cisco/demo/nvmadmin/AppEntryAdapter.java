/*
 * Feeds the app picker's AppEntry list into a grid, one cell per entry showing its icon and label.
 * It keeps the very list it is given, so an entry toggled elsewhere shows its new state after the
 * owner calls notifyDataSetChanged. A cell's background is grey while its entry is selected.
 */
package com.cisco.demo.nvmadmin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Custom adapter that allows us to display both the name and the icon for each
 * of the applications.
 */
public class AppEntryAdapter extends BaseAdapter {
  private final List<AppPickerActivity.AppEntry> mAppEntries;
  private Context mContext;

  public AppEntryAdapter(Context c, List<AppPickerActivity.AppEntry> appinfos) {
    mAppEntries = appinfos;
    mContext = c;
  }

  public int getCount() {
    return mAppEntries.size();
  }

  public Object getItem(int position) {
    return null;
  }

  public long getItemId(int position) {
    return 0;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v;
    // A recycled convertView is refilled rather than inflated again. A new cell is inflated with a
    // null parent.
    v = (convertView == null) ? inflater.inflate(R.layout.app_entry, null) : convertView;
    TextView text = (TextView) v.findViewById(R.id.app_entry_text);
    ImageView img = (ImageView) v.findViewById(R.id.app_entry_img);
    AppPickerActivity.AppEntry entry = mAppEntries.get(position);
    img.setImageDrawable(entry.getIconDrawable());
    text.setText(entry.getLabel());
    // Both branches set the background, because a recycled view may still carry the grey from the
    // entry it showed before.
    if (entry.isSelected()) {
      v.setBackgroundResource(android.R.color.darker_gray);
    } else {
      v.setBackgroundResource(android.R.color.transparent);
    }
    return v;
  }
}
