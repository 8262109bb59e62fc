/*
 * Stand-in for React Native's ReactActivity. React Native's runtime (its JS engine and bridge) ships only as
 * native libraries for Android devices, so it can't run on the JVM; this holds just what the app calls.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * React Native's ReactActivity extends AppCompatActivity; this stub extends plain Activity.
 */
public abstract class ReactActivity extends Activity {
  protected abstract String getMainComponentName();

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    createReactActivityDelegate().onCreate(savedInstanceState);
  }
}
