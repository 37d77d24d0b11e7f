/*
 * Behaves like an EditTextPreference: each of its three constructors passes its arguments to the
 * matching super constructor and then logs a line under the nvm_admin tag, so every construction
 * shows in the log.
 */
package com.cisco.demo.nvmadmin;

import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.Log;

/**
 * EditTextPreference that logs when it is constructed.
 */
public class ListenableEditTextPreference extends EditTextPreference {
  private static final String TAG = "nvm_admin";

  public ListenableEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    Log.i(TAG, "constructed: ");
  }

  public ListenableEditTextPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.i(TAG, "constructed: ");
  }

  public ListenableEditTextPreference(Context context) {
    super(context);
    Log.i(TAG, "constructed: ");
  }
}
