package com.priledor;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

/**
 * React Native activity that hosts the JavaScript app; onCreate adds nothing beyond the
 * superclass.
 */
public class MainActivity extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "prileDor";
  }
}
