/*
 * Identifies an installed package by the SHA-256 fingerprints of its signers and by its label, and
 * loads a browser allowlist from an app resource. resolveOrigin passes these, together with the
 * request's web domain and scheme, to AutofillRules to decide the origin. The allowlist is parsed
 * once and shared across threads. Unknown packages give empty or null results instead of throwing.
 */
package mx.sollevo.tecolote.autofill

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

object AppIdentity {
  /**
   * Every SHA-256 fingerprint of {@code packageName}'s signer(s), read from the app's signing info
   * ({@code GET_SIGNING_CERTIFICATES}, {@code apkContentsSigners}). Empty if unresolvable.
   */
  fun signers(context: Context, packageName: String): List<String> =
      try {
        val info =
            context.packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
        // With no signing info, no fingerprint is reported.
        val signing = info.signingInfo ?: return emptyList()
        signing.apkContentsSigners.map {
          // A fresh MessageDigest is used for each certificate because a digest instance keeps
          // state between calls. Each signer of the APK contents yields one entry.
          AutofillRules.fingerprintOf(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
        }
      } catch (_: PackageManager.NameNotFoundException) {
        emptyList()
      }

  /** The app's localized label. Null if unresolvable. */
  fun label(context: Context, packageName: String): String? =
      try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
      } catch (_: PackageManager.NameNotFoundException) {
        null
      }

  @Volatile
  private var browsers: Map<String, Set<String>>? = null

  /** The parsed internal-browser allowlist (cached), or empty if the resource doesn't exist. */
  fun browsers(context: Context): Map<String, Set<String>> {
    browsers?.let { return it }
    val resources = context.resources
    // getIdentifier returns 0 when no such array resource is packaged, which gives an empty
    // allowlist. The empty map is cached as well, so the lookup is not repeated.
    val id = resources.getIdentifier("tecolote_autofill_browsers", "array", context.packageName)
    val parsed =
        if (id == 0) emptyMap() else AutofillRules.parseBrowserAllowlist(resources.getStringArray(id).toList())
    browsers = parsed
    return parsed
  }

  /** Resolve a parsed live request into its origin, using this app's signers + browser allowlist. */
  fun resolveOrigin(context: Context, parsed: ParsedStructure): AutofillRules.Origin? =
      AutofillRules.resolveOrigin(
          parsed.packageName,
          signers(context, parsed.packageName),
          parsed.webDomain,
          parsed.webScheme,
          browsers(context),
      )
}
