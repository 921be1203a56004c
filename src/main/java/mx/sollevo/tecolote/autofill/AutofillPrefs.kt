/*
 * Stores the autofill feature switch in its own preferences file; it reads as off until it has
 * been turned on. Turning it off also clears SessionIndex and PendingSaves, while turning it on
 * clears nothing.
 */
package mx.sollevo.tecolote.autofill

import android.content.Context

/**
 * Persisted flag for the autofill feature gate, stored in SharedPreferences.
 */
object AutofillPrefs {
  private const val FILE = "tecolote_autofill"
  private const val KEY_ENABLED = "feature_enabled"

  fun isFeatureEnabled(context: Context): Boolean =
    context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

  /** Persists the gate and revokes transient material on the disable transition. */
  fun setFeatureEnabled(context: Context, enabled: Boolean) {
    context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
      .edit().putBoolean(KEY_ENABLED, enabled).apply()
    if (!enabled) {
      SessionIndex.clear()
      PendingSaves.clear(context)
    }
  }
}
