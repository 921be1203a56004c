/*
 * Stand-in for React Native's ReactActivityDelegate: onCreate sets an empty root view as the
 * activity's content, where React Native would render, and records the component name and launch
 * options that would be shown there, where a caller can read them.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private String shownComponentName;
  private Bundle shownLaunchOptions;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  /** The initial properties handed to the JavaScript component. */
  public Bundle getLaunchOptions() {
    return null;
  }

  public void onCreate(Bundle savedInstanceState) {
    String component = getMainComponentName();
    if (component != null) {
      activity.setContentView(new FrameLayout(activity));
      shownComponentName = component;
      shownLaunchOptions = getLaunchOptions();
    }
  }

  public String getShownComponentName() {
    return shownComponentName;
  }

  public Bundle getShownLaunchOptions() {
    return shownLaunchOptions;
  }
}
