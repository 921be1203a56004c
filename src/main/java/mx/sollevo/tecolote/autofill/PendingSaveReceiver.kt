/*
 * Receives the pending-save remind and dismiss broadcasts and handles them on a new thread,
 * keeping the broadcast open with goAsync until the work ends. Remind prompts for due saves only
 * when the feature preference is on. Dismiss removes the save named by the id extra and does
 * nothing if that extra is absent.
 */
package mx.sollevo.tecolote.autofill

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Handles the pending-save remind and dismiss broadcasts off the main thread.
 */
class PendingSaveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        val pending = goAsync()
        Thread {
            try {
                when (intent.action) {
                    PendingSaves.ACTION_REMIND ->
                        if (AutofillPrefs.isFeatureEnabled(appContext)) {
                            PendingSaves.promptDue(appContext, null)
                        }
                    PendingSaves.ACTION_DISMISS ->
                        intent.getStringExtra(PendingSaves.EXTRA_ID)
                            ?.let { PendingSaves.remove(appContext, it) }
                }
            } catch (e: Exception) {
                // Only the exception type is logged.
                Log.w("TecoloteAutofill", "pending save receiver failed: ${e.javaClass.simpleName}")
            } finally {
                // This sits in finally so the broadcast is finished even when the work throws.
                pending.finish()
            }
        }.start()
    }
}
