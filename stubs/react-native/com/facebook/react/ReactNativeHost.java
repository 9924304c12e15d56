// Stand-in for React Native's ReactNativeHost (React Native can't run on this JVM): it only lists
// the application's packages.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  /**
   * The application is dropped here; React Native's host keeps it for getApplication.
   */
  protected ReactNativeHost(Application application) {}

  protected abstract List<ReactPackage> getPackages();
}
