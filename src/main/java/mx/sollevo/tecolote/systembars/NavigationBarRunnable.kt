/*
 * Makes an activity's navigation bar transparent and sets its icon shade, packaged as a Runnable
 * so the window changes run on the UI thread.
 */
package mx.sollevo.tecolote.systembars

import android.app.Activity
import android.graphics.Color
import android.os.Build
import androidx.core.view.WindowCompat

internal class NavigationBarRunnable(
  private val activity: Activity,
  // `dark = true` → boton más oscuro (icons light). `dark = false` → boton claro (icons dark).
  private val dark: Boolean,
) : Runnable {
  override fun run() {
    val window = activity.window
    window.navigationBarColor = Color.TRANSPARENT
    // Mantener el área transparente sin cortes duros.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isNavigationBarContrastEnforced = false
    }
    // Light appearance means dark icons, so dark = true clears the flag.
    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars =
      !dark
  }
}
