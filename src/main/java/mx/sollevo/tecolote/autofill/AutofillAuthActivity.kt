/*
 * Runs a React Native screen for one pending autofill request, which it finds in PendingRequests
 * by the id in its launch intent. onCreate looks up the request, records the chosen vault item on
 * it and registers this activity as its listener. The JS side then calls back through onFill or
 * onFinish. The shared done flag lets only the first callback set a result, and onDestroy removes
 * the request. If there is no live request, the activity cancels at once and never attaches.
 */
package mx.sollevo.tecolote.autofill

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.service.autofill.Dataset
import android.view.WindowManager
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import mx.sollevo.tecolote.R

/**
 * React Native surface bound to a pending autofill request. It answers the request with a filled
 * dataset or cancels it, and then finishes.
 */
class AutofillAuthActivity : ReactActivity(), PendingRequests.Listener {

  /**
   * Set only after a live request is found, so onDestroy removes nothing on the early-cancel path.
   */
  private var requestId: String? = null
  /**
   * Becomes true once a result is set, so that later onFill or onFinish calls do nothing.
   */
  private var done = false

  override fun onCreate(savedInstanceState: Bundle?) {
    // Prevent screenshots and task previews for the remaining lifetime of this surface.
    window.setFlags(
      WindowManager.LayoutParams.FLAG_SECURE,
      WindowManager.LayoutParams.FLAG_SECURE,
    )
    val id = intent.getStringExtra(EXTRA_REQUEST_ID)
    val request = id?.let { PendingRequests.get(it) }
    // Passing null means no saved state from an earlier instance is restored.
    super.onCreate(null)
    if (request == null) {
      // Marks the result as set before finishing, matching the state that the callbacks check.
      done = true
      setResult(Activity.RESULT_CANCELED)
      finish()
      return
    }
    requestId = id
    val vaultId = intent.getStringExtra(EXTRA_VAULT_ID)
    val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
    // A vault id and an item id must both be present to form itemRef; otherwise any earlier value
    // is cleared.
    request.itemRef = if (vaultId != null && itemId != null) Pair(vaultId, itemId) else null
    // id cannot be null here, because request was looked up with it.
    PendingRequests.attach(id!!, this)
  }

  override fun getMainComponentName(): String = COMPONENT_NAME

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    object : DefaultReactActivityDelegate(
      this,
      mainComponentName,
      DefaultNewArchitectureEntryPoint.fabricEnabled,
    ) {
      override fun getLaunchOptions(): Bundle {
        val id = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
        // The JS side gets the request kind's enum name in lowercase, or "fill" when no pending
        // request matches the id.
        val kind = PendingRequests.get(id)?.kind?.name?.lowercase() ?: "fill"
        return Bundle().apply {
          putString("requestId", id)
          putString("kind", kind)
        }
      }
    }

  /** Returns a dataset that fills the pending request's fields with the given credentials. */
  override fun onFill(username: String?, password: String?) {
    val id = requestId ?: return
    val request = PendingRequests.get(id) ?: return
    // The done check and the result are handled on the UI thread, so they run in order with
    // onFinish.
    runOnUiThread {
      if (done) return@runOnUiThread
      val menu = Presentations
        .menu(this, getString(R.string.tecolote_autofill_unlock), null)
      val builder = Dataset.Builder(menu)
      // This stays false if both values are null or the matching id lists are empty. For example,
      // a null username with two password ids still sets two values and returns RESULT_OK.
      var filled = false
      if (username != null) {
        request.usernameIds.forEach { builder.setValue(it, AutofillValue.forText(username)); filled = true }
      }
      if (password != null) {
        request.passwordIds.forEach { builder.setValue(it, AutofillValue.forText(password)); filled = true }
      }
      done = true
      if (filled) {
        setResult(Activity.RESULT_OK, Intent().putExtra(
          AutofillManager.EXTRA_AUTHENTICATION_RESULT, builder.build(),
        ))
      } else setResult(Activity.RESULT_CANCELED)
      finish()
    }
  }

  /** Finishes the surface with an OK or cancelled result, unless a result was already set. */
  override fun onFinish(ok: Boolean) {
    runOnUiThread {
      if (done) return@runOnUiThread
      done = true
      setResult(if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED)
      finish()
    }
  }

  override fun onDestroy() {
    // Runs on every destroy, including back navigation, so the request is dropped whether or not a
    // result was sent.
    requestId?.let(PendingRequests::remove)
    super.onDestroy()
  }

  companion object {
    const val COMPONENT_NAME = "TecoloteAutofill"
    const val EXTRA_REQUEST_ID = "mx.sollevo.tecolote.autofill.REQUEST_ID"
    const val EXTRA_VAULT_ID = "mx.sollevo.tecolote.autofill.VAULT_ID"
    const val EXTRA_ITEM_ID = "mx.sollevo.tecolote.autofill.ITEM_ID"
  }
}
