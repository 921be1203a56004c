/*
 * Launches MainActivity under Robolectric and checks what its creation sets up: a secure window, a
 * transparent navigation bar with contrast not enforced, the splash screen, and a wrapped React
 * delegate showing the "main" component. A second test checks that back finishes the activity.
 */
package mx.sollevo.tecolote

import android.graphics.Color
import android.view.WindowManager
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsTheMainComponentInASecureWindowWithATransparentBar() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val window = activity.window
            // FLAG_SECURE is one bit in the flags, so the mask must be non-zero rather than equal
            // to the flag word.
            assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
            assertEquals(Color.TRANSPARENT, window.navigationBarColor)
            assertFalse(window.isNavigationBarContrastEnforced)
            assertTrue(SplashScreenManager.isRegisteredOn(activity))
            // The delegate is read after setup(), so it is the one created during onCreate.
            val delegate = activity.reactActivityDelegate
            assertTrue(delegate is ReactActivityDelegateWrapper)
            assertEquals("main", delegate.shownComponentName)
        }
    }

    @Test
    fun backFinishesFromAndroidSOn() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            @Suppress("DEPRECATION")
            controller.get().onBackPressed()
            // onBackPressed is called directly, so this checks that the activity finishes with
            // nothing else on its back stack to return to.
            assertTrue(controller.get().isFinishing)
        }
    }
}
