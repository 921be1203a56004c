/*
 * Keeps one overwritten snapshot of the most recent autofill request in private SharedPreferences,
 * plus a counter of all recorded requests. record flattens a Record into short keys and adds one
 * to the count. last rebuilds a Record from those keys and returns it as a map with requestCount
 * added. clear erases the snapshot and the counter together.
 */
package mx.sollevo.tecolote.autofill

import android.content.Context

/**
 * Snapshot of the last Autofill request: timestamp, package, origin flags, field counts and a
 * reason tag, plus a running request count.
 */
object AutofillDiagnostics {
  private const val FILE = "tecolote_autofill_diag"

  data class Record(
    val at: Long,
    val packageName: String?,
    val hasWebDomain: Boolean,
    val webSchemeHttps: Boolean?,
    val usernameFields: Int,
    val passwordFields: Int,
    val reason: String,
  ) {
    /**
     * at is given as a Double, and webSchemeHttps keeps its null for an unknown scheme.
     */
    fun toMap(): Map<String, Any?> = mapOf(
      "at" to at.toDouble(),
      "packageName" to packageName,
      "hasWebDomain" to hasWebDomain,
      "webSchemeHttps" to webSchemeHttps,
      "usernameFields" to usernameFields,
      "passwordFields" to passwordFields,
      "reason" to reason,
    )
  }

  fun record(context: Context, r: Record) {
    try {
      val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
      // Each call overwrites the previous snapshot; only count builds up across calls.
      prefs.edit()
        .putLong("at", r.at)
        .putString("pkg", r.packageName)
        .putBoolean("web", r.hasWebDomain)
        .putInt("https", when (r.webSchemeHttps) { null -> -1; true -> 1; false -> 0 })
        .putInt("users", r.usernameFields)
        .putInt("pws", r.passwordFields)
        .putString("reason", r.reason)
        .putInt("count", prefs.getInt("count", 0) + 1)
        .apply()
    } catch (_: Exception) {
      // Recording failures are ignored.
    }
  }

  /** Most recent recorded request, or null if none has been observed yet. */
  fun last(context: Context): Map<String, Any?>? {
    val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    // "at" is written on every record, so it is absent only before the first record or after
    // clear.
    if (!prefs.contains("at")) return null
    // A missing key defaults to -1, which decodes back to null just as a stored null does.
    val https = prefs.getInt("https", -1)
    return Record(
      at = prefs.getLong("at", 0L),
      packageName = prefs.getString("pkg", null),
      hasWebDomain = prefs.getBoolean("web", false),
      webSchemeHttps = if (https < 0) null else https == 1,
      usernameFields = prefs.getInt("users", 0),
      passwordFields = prefs.getInt("pws", 0),
      reason = prefs.getString("reason", null) ?: "unknown",
    ).toMap() + ("requestCount" to prefs.getInt("count", 0))
  }

  fun clear(context: Context) {
    // This also resets requestCount to zero.
    context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().clear().apply()
  }

  // Reason tags.
  const val SUGGESTED_NEW_PASSWORD = "suggested_new_password"
  const val NEW_PASSWORD_UNTRUSTED_ORIGIN = "new_password_untrusted_origin"
  const val NEW_PASSWORD_FLAG_OFF = "new_password_flag_off"
}
