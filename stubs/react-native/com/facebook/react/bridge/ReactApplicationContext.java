// Stand-in for React Native's ReactApplicationContext (React Native can't run on this JVM): it
// holds the native modules by their JS names and hands JS module calls to whoever plays the
// JavaScript side.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private RCTDeviceEventEmitter eventEmitter = (eventName, data) -> {};

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  public Map<String, NativeModule> getNativeModules() {
    return nativeModules;
  }

  /** The JavaScript side's event listener. */
  public void setEventEmitter(RCTDeviceEventEmitter eventEmitter) {
    this.eventEmitter = eventEmitter;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    // Any interface but RCTDeviceEventEmitter throws ClassCastException here; React Native returns
    // a proxy for each.
    return jsInterface.cast(eventEmitter);
  }
}
