// Stand-in for React Native's Callback (React Native can't run on this JVM): whoever plays the
// JavaScript side receives the arguments.
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
