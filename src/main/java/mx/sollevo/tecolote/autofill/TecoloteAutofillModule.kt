/*
 * Exposes Android autofill state and controls to JavaScript as the Expo module "TecoloteAutofill",
 * with each function a thin bridge into shared Kotlin stores. JS reads a pending fill request by
 * id and then answers it through completeFill or finishRequest. It lists and consumes pending
 * saves, pushes vault items into SessionIndex, and reads diagnostics. The private helpers convert
 * Kotlin records into plain maps for JS, and JS maps back into SessionIndex entries. Every call
 * resolves the context at the moment it runs, so a call made after the React context is gone fails
 * with ReactContextLost.
 */
package mx.sollevo.tecolote.autofill

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.autofill.AutofillManager
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

/**
 * The React Native-facing surface of the Tecolote Android AutofillService.
 */
class TecoloteAutofillModule : Module() {
  /**
   * Re-evaluated on every access rather than cached, so each call sees the current React context
   * or throws when it is null.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Yields null when the system service is unavailable; callers compare with `== true`, so a null
   * manager reads as false.
   */
  private fun autofillManager(): AutofillManager? =
    context.getSystemService(AutofillManager::class.java)

  override fun definition() = ModuleDefinition {
    Name("TecoloteAutofill")

    // ── Availability / configuration ──────────────────────────────────────
    Function("isSupported") {
      autofillManager()?.isAutofillSupported == true
    }

    Function("isEnabled") {
      autofillManager()?.hasEnabledAutofillServices() == true
    }

    Function("isFeatureEnabled") {
      AutofillPrefs.isFeatureEnabled(context)
    }

    Function("setFeatureEnabled") { enabled: Boolean ->
      AutofillPrefs.setFeatureEnabled(context, enabled)
      // Enable or disable the service component at the package-manager level.
      // Uses DONT_KILL_APP to avoid cycling the process.
      context.packageManager.setComponentEnabledSetting(
        ComponentName(context, TecoloteAutofillService::class.java),
        if (enabled) {
          // The explicit ENABLED and DISABLED states override the manifest default in both
          // directions.
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        },
        PackageManager.DONT_KILL_APP,
      )
      // Drop any in-flight request when turning the feature off.
      if (!enabled) {
        PendingRequests.clearAll()
      }
    }

    // Opens the system screen where the user selects Tecolote as their autofill
    // app, from the current activity when there is one. Returns true when that
    // screen was launched; `false` means it could not be launched and, at best,
    // the generic settings screen was opened instead.
    Function("openSettings") {
      // The action expects a `package:` URI naming the calling app.
      val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).apply {
        data = Uri.parse("package:${context.packageName}")
      }
      val activity = appContext.currentActivity
      return@Function try {
        if (activity != null) {
          activity.startActivity(intent)
        } else {
          // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
          context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        true
      } catch (e: Exception) {
        // The fallback's own failure is swallowed, so the result is false whether or not the
        // generic screen opened.
        try {
          context.startActivity(
            Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          )
        } catch (_: Exception) {
          // Best effort; user can navigate manually.
        }
        false
      }
    }

    // Turns Tecolote off as the device's autofill service when it is the
    // current one.
    Function("disableService") {
      autofillManager()?.disableAutofillServices()
    }

    // ── Fill-request inbox ────────────────────────────────────────────────
    // Returns request metadata; the captured credentials are only included
    // for a save request when `includeCaptured` is set.
    Function("getPendingRequest") { requestId: String, includeCaptured: Boolean ->
      val req = PendingRequests.get(requestId) ?: return@Function null
      // itemRef pairs a vault id (first) with an item id (second); when it is null, JS receives
      // `item: null`.
      val picked = req.itemRef
      val map = mutableMapOf<String, Any?>(
        "requestId" to req.id,
        "kind" to req.kind.name.lowercase(),
        "origin" to originMap(req.origin),
        "hasUsernameField" to req.usernameIds.isNotEmpty(),
        "hasPasswordField" to req.passwordIds.isNotEmpty(),
        "item" to if (picked != null) mapOf("vaultId" to picked.first, "itemId" to picked.second) else null,
      )
      // toString copies the captured values into new Strings before wipe runs, so the returned map
      // keeps them even though the request's buffers are cleared.
      if (req.kind == PendingRequest.Kind.SAVE && includeCaptured) {
        map["captured"] = mapOf(
          "username" to req.capturedUsername?.toString(),
          "password" to req.capturedPassword?.toString(),
        )
        // Wipe the CharSequence buffers once handed to JS.
        req.wipe()
      }
      map
    }

    // Hands the chosen credential back to the framework. Returns false if the
    // framework request wasn't deliverable.
    Function("completeFill") { requestId: String, username: String?, password: String? ->
      completeFill(requestId, username, password)
    }

    // Acks the framework request without filling (e.g. the user cancelled in
    // the picker). Also removes the linked pending-save entry on success.
    Function("finishRequest") { requestId: String, success: Boolean ->
      val req = PendingRequests.get(requestId)
      // The linked id is read before finish is called, so it is captured whatever finish does to
      // the stored request.
      val pendingId = req?.pendingSaveId
      val ok = PendingRequests.finish(requestId, success)
      // Removal depends on the caller's success flag, not on the value finish returned.
      if (success && pendingId != null) {
        PendingSaves.remove(context, pendingId)
      }
      ok
    }

    // ── Pending-save inbox ────────────────────────────────────────────────
    Function("listPendingSaves") {
      // withValues = false leaves out username and password, so listing never exposes secrets;
      // only takePendingSave includes them.
      PendingSaves.list(context).map { pendingSaveMap(it, withValues = false) }
    }

    Function("takePendingSave") { pendingId: String ->
      PendingSaves.get(context, pendingId)?.let { pendingSaveMap(it, withValues = true) }
    }

    Function("removePendingSave") { pendingId: String ->
      PendingSaves.remove(context, pendingId)
    }

    Function("clearPendingSaves") {
      PendingSaves.clear(context)
    }

    Function("canNotifyPendingSaves") {
      PendingSaves.canNotify(context)
    }

    // ── Session index ─────────────────────────────────────────────────────
    Function("setSessionIndex") { items: List<Map<String, Any?>>, expiresAtMs: Double ->
      val entries = ArrayList<SessionIndex.Entry>()
      // Items missing a string vaultId or itemId are dropped silently. The expiry is truncated
      // toward zero, so 3.9 becomes 3. An empty list still replaces the index.
      for (map in items) {
        entryFrom(map)?.let { entries.add(it) }
      }
      // JS numbers arrive as Double; SessionIndex.set takes a Long.
      SessionIndex.set(entries, expiresAtMs.toLong())
    }

    Function("clearSessionIndex") {
      clearSessionIndex()
    }

    Function("sessionIndexCount") {
      sessionIndexCount()
    }

    // ── Diagnostics ───────────────────────────────────────────────────────
    // The last decision summary recorded by the service.
    Function("getDiagnostics") {
      AutofillDiagnostics.last(context)
    }

    Function("clearDiagnostics") {
      AutofillDiagnostics.clear(context)
    }

    // Verifies the claimed web domains against the digital-asset-links
    // statements for the supplied signing fingerprints.
    AsyncFunction("verifyAssetLinks") { signingFingerprintsCsv: String, cachedLinksJson: String, domains: List<String> ->
      verifyAssetLinks(signingFingerprintsCsv, cachedLinksJson, domains)
    }

    // Signing-certificate identity and label of the given installed package.
    // Returns null when no signer identity can be derived.
    Function("getAppIdentity") { packageName: String ->
      val fingerprint = AutofillRules.signerIdentity(AppIdentity.signers(context, packageName))
        ?: return@Function null
      // The requested package name is echoed back with the fingerprint, and the label is looked up
      // separately.
      mapOf(
        "packageName" to packageName,
        "certSha256" to fingerprint,
        "appLabel" to AppIdentity.label(context, packageName),
      )
    }
  }

  /**
   * The `when` covers both Origin subclasses without an else branch, and the app label is looked
   * up again on every conversion.
   */
  private fun originMap(origin: AutofillRules.Origin): Map<String, Any?> = when (origin) {
    is AutofillRules.Origin.Web -> mapOf(
      "kind" to "web",
      "domain" to origin.domain,
      "browserPackage" to origin.browserPackage,
    )
    is AutofillRules.Origin.App -> mapOf(
      "kind" to "app",
      "packageName" to origin.packageName,
      "certSha256" to origin.certSha256,
      "appLabel" to AppIdentity.label(context, origin.packageName),
    )
  }

  /**
   * Timestamps are sent as Double because JS numbers are doubles; a Long such as 1000 becomes
   * 1000.0. Above 2^53, precision would be lost.
   */
  private fun pendingSaveMap(entry: PendingSaveRules.Entry, withValues: Boolean) =
    mutableMapOf<String, Any?>(
      "id" to entry.id,
      "origin" to originMap(entry.origin),
      "hasUsername" to (entry.username != null),
      "createdAt" to entry.createdAt.toDouble(),
      "expiresAt" to entry.expiresAt().toDouble(),
    ).also {
      // Without withValues the keys are absent rather than null, so JS can tell the two cases
      // apart by the presence of the key.
      if (withValues) {
        it["username"] = entry.username
        it["password"] = entry.password
      }
    }

  /**
   * The unchecked cast is needed because the element type of the `androidApps` list cannot be
   * checked at runtime.
   */
  @Suppress("UNCHECKED_CAST")
  private fun entryFrom(m: Map<String, Any?>): SessionIndex.Entry? {
    val vaultId = m["vaultId"] as? String ?: return null
    val itemId = m["itemId"] as? String ?: return null
    // An app entry is kept only when both package and certSha256 are strings. For example,
    // `{package: "a"}` with no cert is skipped, and a missing or non-list value gives an empty
    // list.
    val apps = (m["androidApps"] as? List<Map<String, Any?>>)
      ?.mapNotNull { app ->
        val pkg = app["package"] as? String
        val cert = app["certSha256"] as? String
        if (pkg != null && cert != null) pkg to cert else null
      }
      ?: emptyList()
    // A missing title or username becomes an empty string, capped at 200 and 512 characters
    // respectively. Non-string domains are filtered out, so `["a.com", 5]` becomes `["a.com"]`.
    return SessionIndex.Entry(
      vaultId = vaultId,
      itemId = itemId,
      title = (m["title"] as? String ?: "").take(200),
      username = (m["username"] as? String ?: "").take(512),
      domains = ((m["domains"] as? List<*>) ?: emptyList<Any?>()).filterIsInstance<String>(),
      androidApps = apps,
    )
  }

  /** Hands the chosen credential to the attached AutofillAuthActivity. */
  private fun completeFill(requestId: String, username: String?, password: String?): Boolean =
    PendingRequests.complete(requestId, username, password)

  private fun clearSessionIndex() = SessionIndex.clear()

  /** Entries of the current (unexpired) snapshot; 0 when there is none. */
  private fun sessionIndexCount(): Int = SessionIndex.current()?.size ?: 0

  /**
   * The [domains] whose asset-links statements grant login to this app's package with the given
   * certificates. [cachedLinksJson] maps a domain to its statements; the domains it lacks go to
   * [AssetLinksVerifier.verify], which fetches them. Unreadable or missing statements mean not
   * verified.
   */
  private fun verifyAssetLinks(signingFingerprintsCsv: String, cachedLinksJson: String, domains: List<String>): List<String> {
    val packageName = context.packageName
    val cached = try { JSONObject(cachedLinksJson) } catch (_: Exception) { JSONObject() }
    val fetched = AssetLinksVerifier.verify(packageName, signingFingerprintsCsv, domains.filterNot(cached::has))
    return domains.filter { domain ->
      if (cached.has(domain)) {
        AutofillRules.assetLinksGrantLogin(cached.get(domain).toString(), packageName, signingFingerprintsCsv)
      } else domain.lowercase() in fetched
    }
  }
}
