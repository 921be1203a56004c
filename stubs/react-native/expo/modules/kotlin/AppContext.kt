/*
 * Stand-in for Expo's AppContext: what a module sees of the app. The React context is the
 * application; the current activity is the resumed React activity.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactActivity

class AppContext(val reactContext: Context?) {
  val currentActivity: Activity?
    get() = ReactActivity.getResumedActivity()
}
