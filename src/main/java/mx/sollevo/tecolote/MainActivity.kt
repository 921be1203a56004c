/*
 * Hosts the React Native app: an Expo-wrapped delegate renders the JavaScript component registered
 * as "main". The activity also blocks screenshots, makes the navigation bar transparent, and on
 * older Android versions sends the task to the background on back instead of finishing it.
 */
package mx.sollevo.tecolote

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component. e.g. "main"
     */
    override fun getMainComponentName(): String = "main"

    /**
     * Returns the instance of the {@link ReactActivityDelegate}. Uses
     * {@link DefaultReactActivityDelegate} which provides the default behavior
     * for hosting React Native, wrapped in Expo's {@link ReactActivityDelegateWrapper}.
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        // The inner delegate reads its Fabric setting from DefaultNewArchitectureEntryPoint when
        // created, and Expo's wrapper around it becomes the activity's delegate.
        return ReactActivityDelegateWrapper(
            this,
            true,
            object : DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
            ) {}
        )
    }

    /**
     * Registers expo-splash-screen and marks the window secure ({@code FLAG_SECURE}), so its
     * content is kept out of screenshots and the recents preview.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen and FLAG_SECURE are both set up before super.onCreate, so the secure
        // flag is already on when React content is attached.
        SplashScreenManager.registerOnActivity(this)
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // The saved Bundle is not passed on, so after being recreated the activity restores no
        // earlier instance state and starts fresh.
        super.onCreate(null)

        // Transparent navigation bar, without the system's contrast scrim on Android Q and later.
        this.window.navigationBarColor = Color.TRANSPARENT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.window.isNavigationBarContrastEnforced = false
        }
    }

    override fun invokeDefaultOnBackPressed() {
        // Through Android R, back at the task root moves the whole task to the background and
        // keeps the activity alive. moveTaskToBack(false) returns false when this activity is not
        // the root, and then the default handling finishes it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!moveTaskToBack(false)) {
                // For non-root activities, use the default implementation to finish them.
                super.invokeDefaultOnBackPressed()
            }
            return
        }

        // Use the default back button implementation on Android S and later.
        super.invokeDefaultOnBackPressed()
    }
}
