// Stand-in for React Native's ReactMethod (React Native can't run on this JVM): kept at run time,
// so methods can be called by name as React Native does.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares no isBlockingSynchronousMethod element, unlike React Native's.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {}
