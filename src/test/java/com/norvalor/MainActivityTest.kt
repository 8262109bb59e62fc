/*
 * Starts MainActivity under Robolectric and checks three things: the running application is
 * MainApplication, the activity reached resumed, and its host builds a UssdModule.
 */
package com.norvalor

import com.facebook.react.ReactApplication
import com.norvalor.ussd.UssdModule
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsFromTheManifestWithUssdModuleRegistered() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    assertTrue(activity.isResumed)
    // The map key is UssdModule.getName(), which ReactNativeHost.getNativeModules uses to file
    // each module.
    assertTrue((app as ReactApplication).reactNativeHost.nativeModules["UssdModule"] is UssdModule)
  }
}
