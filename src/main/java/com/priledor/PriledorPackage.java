/*
 * Hands React Native the app's native modules, building a new InversModule and SelraLinModule on
 * the given context each time it is asked; their list order is the order AppTest checks.
 */
package com.priledor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.priledor.invers.InversModule;
import com.priledor.selralin.SelraLinModule;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules: InversAndroid and SelraLinAndroid.
 */
public class PriledorPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.asList(new InversModule(reactContext), new SelraLinModule(reactContext));
  }
}
