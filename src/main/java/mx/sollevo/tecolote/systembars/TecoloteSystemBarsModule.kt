/*
 * Exposes one Expo function to JavaScript that posts a navigation bar restyle to the current
 * activity's UI thread.
 */
package mx.sollevo.tecolote.systembars

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class TecoloteSystemBarsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("TecoloteSystemBars")

    // Returns false when there is no current activity to apply the style to.
    Function("setNavigationBarStyle") { dark: Boolean ->
      appContext.currentActivity?.let {
        // The result is true as soon as the work is posted, before the style is actually applied.
        it.runOnUiThread(NavigationBarRunnable(it, dark))
        true
      } ?: false
    }
  }
}
