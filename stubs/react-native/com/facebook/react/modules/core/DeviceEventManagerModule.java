// Stand-in for React Native's DeviceEventManagerModule (React Native can't run on this JVM): the
// JavaScript side receives what is emitted.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  /**
   * Unlike React Native's, not a JavaScriptModule.
   */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
