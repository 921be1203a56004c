/*
 * Stand-in for React Native's ReactActivity: no JavaScript runs here. The activity creates its
 * delegate from createReactActivityDelegate() in onCreate and lets it record the component and
 * launch options it would show, hands back presses to invokeDefaultOnBackPressed(), and keeps the
 * resumed React activity for the Expo stand-in's AppContext.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import java.lang.ref.WeakReference;

public abstract class ReactActivity extends FragmentActivity {
  private static WeakReference<ReactActivity> resumed = new WeakReference<>(null);
  private ReactActivityDelegate delegate;

  /** The JavaScript component to show; null leaves the delegate without one. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return delegate;
  }

  /** The React activity in the foreground, as React Native's context tracks it. */
  public static Activity getResumedActivity() {
    return resumed.get();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = new WeakReference<>(this);
  }

  @Override
  protected void onPause() {
    if (resumed.get() == this) resumed = new WeakReference<>(null);
    super.onPause();
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  /** What back does when JavaScript does not handle it: the activity finishes. */
  public void invokeDefaultOnBackPressed() {
    finish();
  }
}
