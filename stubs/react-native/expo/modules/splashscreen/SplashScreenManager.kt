/*
 * Stand-in for expo-splash-screen's SplashScreenManager: there is no splash to draw here, so it
 * only remembers the activity it was registered on.
 */
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  private var registered = WeakReference<Activity>(null)

  fun registerOnActivity(activity: Activity) {
    registered = WeakReference(activity)
  }

  fun isRegisteredOn(activity: Activity): Boolean = registered.get() === activity
}
