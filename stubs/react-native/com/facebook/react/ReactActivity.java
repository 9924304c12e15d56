// Stand-in for React Native's ReactActivity (React Native can't run on this JVM): at start it
// builds the ReactApplicationContext and creates the native modules of the application's packages.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {
  private ReactApplicationContext reactContext;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    reactContext = new ReactApplicationContext(getApplicationContext());
    ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
    for (ReactPackage reactPackage : host.getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        reactContext.addNativeModule(module);
      }
    }
  }

  public ReactApplicationContext getReactContext() {
    return reactContext;
  }

  /**
   * Abstract in this stub; React Native's ReactActivity returns null by default.
   */
  protected abstract String getMainComponentName();
}
