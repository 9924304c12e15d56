// Stand-in for React Native's WritableMap (React Native can't run on this JVM): a map of what is
// put.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/**
 * A class here; React Native's is an interface.
 */
public class WritableMap extends LinkedHashMap<String, Object> {
  public void putString(String key, String value) {
    put(key, value);
  }
}
