/*
 * Runs as a short-lived activity that returns one Dataset filling every passed AutofillId with the
 * same freshly generated password. onCreate always finishes, and it turns any exception from pick
 * into RESULT_CANCELED. When the feature preference is on, pick also parses the requesting
 * structure with values read. For another package with a resolvable origin, it queues the password
 * for saving together with a carried username.
 */
package mx.sollevo.tecolote.autofill

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.autofill.Dataset
import android.util.Log
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import mx.sollevo.tecolote.R

/**
 * Authentication activity of the "suggest a password" dataset. Returns a Dataset that fills the
 * given field AutofillIds with a freshly generated password and, when the feature is enabled,
 * records a pending save of that password for the filled app or site.
 */
class SuggestionPickActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(null)
    try {
      pick()
    } catch (e: Exception) {
      Log.w(TAG, "suggestion pick failed: ${e.javaClass.simpleName}")
      setResult(RESULT_CANCELED)
    }
    finish()
  }

  private fun pick() {
    val ids = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      intent.getParcelableArrayListExtra(EXTRA_IDS, AutofillId::class.java)
    else @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<AutofillId>(EXTRA_IDS)
    // A missing or empty id list leaves nothing to fill, so the activity cancels before any
    // password is generated.
    if (ids.isNullOrEmpty()) {
      setResult(RESULT_CANCELED)
      return
    }

    val pw = PasswordGenerator.generate()
    val presentation = Presentations.menu(this, getString(R.string.tecolote_autofill_suggest_title), null)
    val dataset = Dataset.Builder(presentation).apply {
      val value = AutofillValue.forText(pw)
      // Every id receives the same AutofillValue, so all listed fields get identical text.
      for (id in ids) setValue(id, value)
    }.build()

    // Record a pending save of the suggested password for another app's or site's structure.
    if (AutofillPrefs.isFeatureEnabled(this)) {
      val hostStructure = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, AssistStructure::class.java)
      } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<AssistStructure>(AutofillManager.EXTRA_ASSIST_STRUCTURE)
      }
      val host = hostStructure?.let { StructureParser.parse(it, readValues = true) }
      // Structures from this app's own package are skipped, and so is any request whose origin
      // resolveOrigin cannot determine.
      if (host != null && host.packageName != packageName) {
        val origin = AppIdentity.resolveOrigin(this, host)
        if (origin != null) {
          val step = AutofillRules.SaveStep(host.packageName, host.webDomain, host.usernameValue, null)
          // Username carried over from an earlier pass through the client state, if any.
          val carriedStep = carriedStepFrom(intent.getBundleExtra(AutofillManager.EXTRA_CLIENT_STATE))
          // carriedUsername gets the client-state step first, when it exists, followed by the
          // current step. The current step is also passed separately.
          val carriedUsername =
              AutofillRules.carriedUsername(listOfNotNull(carriedStep, step), step)?.toString()
          PendingSaves.recordAsync(applicationContext, origin, carriedUsername, pw)
        }
      }
    }

    // Reached only when pick succeeds. The dataset is returned under EXTRA_AUTHENTICATION_RESULT
    // for the autofill framework to apply.
    setResult(RESULT_OK, Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset))
  }

  companion object {
    const val EXTRA_IDS = "mx.sollevo.tecolote.autofill.SUGGEST_IDS"
    private const val TAG = "TecoloteAutofill"
  }
}
