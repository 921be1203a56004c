/*
 * Holds what was found in one view structure: the app package, the web domain and scheme, and the
 * username and password field ids with any typed values. It also keeps the text it needs to
 * classify password fields, which passwordRoles hands to AutofillRules.
 */
package mx.sollevo.tecolote.autofill

import android.view.autofill.AutofillId

/**
 * A parsed view structure with its relevant autofill ids grouped by role.
 *
 * [usernameValue] / [passwordValue] carry the typed text when available.
 */
class ParsedStructure(
  val packageName: String,
  val webDomain: String?,
  val webScheme: String?,
  val usernameIds: List<AutofillId>,
  val passwordIds: List<AutofillId>,
  val usernameValue: CharSequence?,
  val passwordValue: CharSequence?,
  /** Signals gathered from the password fields themselves, kept apart from form and page text. */
  val passwordSignals: List<AutofillRules.PasswordFieldSignals> = emptyList(),
  val formText: String = "",
  val pageText: String = "",
) {
  /**
   * Username ids come first, then password ids, in their parsed order.
   */
  val allIds: List<AutofillId> get() = usernameIds + passwordIds
  val isEmpty: Boolean get() = usernameIds.isEmpty() && passwordIds.isEmpty()

  /** Password field roles derived from the field signals and the form/page text. */
  fun passwordRoles(savedLoginsForOrigin: Int?): List<AutofillRules.PasswordRole> =
    AutofillRules.passwordRoles(passwordSignals, formText, pageText, savedLoginsForOrigin)
}
