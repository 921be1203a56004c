/*
 * Stand-in for Expo's ReactActivityDelegateWrapper: it wraps the app's delegate and hands it every
 * call, so the wrapped delegate decides what is shown.
 */
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: Activity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun getShownComponentName(): String? = delegate.shownComponentName
  override fun getShownLaunchOptions(): Bundle? = delegate.shownLaunchOptions
}
