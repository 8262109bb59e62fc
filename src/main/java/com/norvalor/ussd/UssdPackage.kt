/*
 * Gives React Native a single native module, a UssdModule built on the context passed in.
 */
package com.norvalor.ussd

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class UssdPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(UssdModule(reactContext))
}
