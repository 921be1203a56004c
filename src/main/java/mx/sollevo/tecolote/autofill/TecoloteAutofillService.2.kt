/*
 * Rebuilds the save step carried in an autofill client-state Bundle, reading username, package and
 * optional domain under fixed keys.
 */
package mx.sollevo.tecolote.autofill

import android.os.Bundle

/** Rebuilds the step carried over in the client state, or null when it lacks the username or package. */
fun carriedStepFrom(state: Bundle?): AutofillRules.SaveStep? {
  val username = state?.getCharSequence("mx.sollevo.tecolote.autofill.state.USERNAME") ?: return null
  val pkg = state.getString("mx.sollevo.tecolote.autofill.state.PACKAGE") ?: return null
  // The domain may be null, and the last argument is always null.
  return AutofillRules.SaveStep(pkg, state.getString("mx.sollevo.tecolote.autofill.state.DOMAIN"), username, null)
}
