/*
 * Tests that setNavigationBarStyle switches the navigation bar icon shade on the current
 * activity's window and answers false when no activity exists. The main looper is idled after each
 * call so the change has been applied before the insets controller is read.
 */
package mx.sollevo.tecolote.systembars

import androidx.core.view.WindowCompat
import org.robolectric.RuntimeEnvironment
import expo.modules.kotlin.ModuleRegistry
import mx.sollevo.tecolote.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TecoloteSystemBarsModuleTest {
    private val modules = ModuleRegistry(RuntimeEnvironment.getApplication())

    @Test
    fun setsTheIconShadeOnTheCurrentActivity() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val window = controller.get().window
            val insets = WindowCompat.getInsetsController(window, window.decorView)

            // Passing true clears the light-navigation-bar appearance, and false (below) sets it.
            assertEquals(true, modules.call("TecoloteSystemBars", "setNavigationBarStyle", true))
            ShadowLooper.idleMainLooper()
            assertFalse(insets.isAppearanceLightNavigationBars)

            assertEquals(true, modules.call("TecoloteSystemBars", "setNavigationBarStyle", false))
            ShadowLooper.idleMainLooper()
            assertTrue(insets.isAppearanceLightNavigationBars)
        }
    }

    @Test
    fun answersFalseWithoutAnActivity() {
        // With no activity the call answers false.
        assertEquals(false, modules.call("TecoloteSystemBars", "setNavigationBarStyle", true))
    }
}
