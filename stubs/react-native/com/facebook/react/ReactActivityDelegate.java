/*
 * Stand-in for React Native's ReactActivityDelegate: it does the host's part of the start and runs no JavaScript.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected void onCreate(Bundle savedInstanceState) {
    ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
    Log.i("ReactNative", "Running \"" + mainComponentName + "\" with native modules " + host.getNativeModules().keySet());
    // React Native sets a ReactRootView running the component here; this stub shows an empty
    // FrameLayout.
    activity.setContentView(new FrameLayout(activity));
  }
}
