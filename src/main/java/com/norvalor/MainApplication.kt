/*
 * Registers UssdPackage as the app's only React package. React Native's host calls getPackages to
 * build the native modules from it.
 */
package com.norvalor

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.norvalor.ussd.UssdPackage

class MainApplication : Application(), ReactApplication {
  private val reactNativeHost: ReactNativeHost =
      object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(UssdPackage())
      }

  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}
