/* Stand-in for React Native's ReactNativeHost (see ReactActivity). */
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {
  private final Application application;
  private Map<String, NativeModule> nativeModules;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  /** The native modules of the packages, created once and kept by name, as JavaScript's NativeModules finds them. */
  public Map<String, NativeModule> getNativeModules() {
    if (nativeModules == null) {
      nativeModules = new LinkedHashMap<>();
      ReactApplicationContext context = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) {
        for (NativeModule module : reactPackage.createNativeModules(context)) {
          // A repeated name overwrites the earlier module here; React Native throws unless the
          // newcomer may override it.
          nativeModules.put(module.getName(), module);
        }
      }
    }
    return nativeModules;
  }
}
