/* Stand-in for React Native's DefaultNewArchitectureEntryPoint (see ReactActivity): the new architecture is off. */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static final boolean fabricEnabled = false;

  private DefaultNewArchitectureEntryPoint() {}
}
