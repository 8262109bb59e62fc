/* Stand-in for React Native's ReactContextBaseJavaModule (see com.facebook.react.ReactActivity). */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  /**
   * Drops the context, which React Native's class keeps for getReactApplicationContext().
   */
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}
}
