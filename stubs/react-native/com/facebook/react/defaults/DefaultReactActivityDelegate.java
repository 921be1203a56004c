/*
 * Stand-in for React Native's DefaultReactActivityDelegate: a ReactActivityDelegate that is told
 * whether the new architecture's renderer (Fabric) is on, which matters only where React renders.
 */
package com.facebook.react.defaults;

import android.app.Activity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  public DefaultReactActivityDelegate(Activity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
  }
}
