// Stand-in for React Native's WritableArray (React Native can't run on this JVM): a list of what
// is pushed.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * A class here; React Native's is an interface.
 */
public class WritableArray extends ArrayList<Object> {
  public void pushString(String value) {
    add(value);
  }
}
