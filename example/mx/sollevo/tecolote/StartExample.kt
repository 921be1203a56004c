/*
 * Starts the app as a launcher would, under Robolectric with the stand-ins in stubs/: the launch
 * intent opens MainActivity, the Expo stand-in loads the four modules from expo-module.config.json,
 * and two of them are called as the JavaScript app would call them. It prints what happened.
 * Run it with: mvn -q test -Dtest=StartExample
 */
package mx.sollevo.tecolote

import android.view.WindowManager
import expo.modules.kotlin.ModuleRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { controller ->
            val activity = controller.get()
            val window = activity.window
            println("Launched ${launch.component?.className}")
            println("  window FLAG_SECURE: ${window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
            println("  navigation bar colour: #%08X".format(window.navigationBarColor))
            println("  component shown: ${activity.reactActivityDelegate.shownComponentName}")

            val modules = ModuleRegistry(app)
            println("Expo modules loaded: ${modules.modules.keys.joinToString()}")
            val styled = modules.call("TecoloteSystemBars", "setNavigationBarStyle", true)
            ShadowLooper.idleMainLooper()
            println("TecoloteSystemBars.setNavigationBarStyle(true) -> $styled")
            println("TecoloteAutofill.isFeatureEnabled() -> ${modules.call("TecoloteAutofill", "isFeatureEnabled")}")
        }
    }
}
