/*
 * Turns an autofill request's view tree into a ParsedStructure. parse visits each window's root
 * depth-first and numbers every eligible text field in visit order. Classified fields feed the
 * username and password lists, and other views that are not password inputs add capped page text.
 * After the walk it picks a fallback username and joins field and page evidence. When values are
 * read, it also asks AutofillRules which password field to save.
 */
package mx.sollevo.tecolote.autofill

import android.app.assist.AssistStructure
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId

/**
 * Walks an [AssistStructure] into a [ParsedStructure]: classifies text fields, optionally reads
 * their values, and gathers a bounded page-text corpus from the other views and their HTML
 * attributes.
 */
object StructureParser {

  /**
   * Limit in characters on the collected page text. addPage trims its last piece so that piece
   * fits.
   */
  private const val MAX_PAGE_TEXT = 4000

  private class Field(
      val id: AutofillId,
      val kind: AutofillRules.FieldKind,
      val value: CharSequence?,
      val order: Int,
      val signals: AutofillRules.PasswordFieldSignals,
  )

  /**
   * With readValues false, no field text is copied. usernameValue, passwordValue and the save
   * index then stay null.
   */
  fun parse(structure: AssistStructure, readValues: Boolean): ParsedStructure {
    return run {
      val fields = mutableListOf<Field>()
      val allTextFields = mutableListOf<Field>()
      val pageText = StringBuilder()
      var webDomain: String? = null
      var webScheme: String? = null
      var order = 0

      fun visit(node: AssistStructure.ViewNode) {
        // Only the first non-empty webDomain in visit order is kept, together with the scheme from
        // that same node.
        if (webDomain == null && !node.webDomain.isNullOrEmpty()) {
          webDomain = node.webDomain
          webScheme = node.webScheme
        }
        val autofillId = node.autofillId
        val attrs: Map<String, String> = buildMap {
          val attributes = node.htmlInfo?.attributes
          if (attributes != null) {
            for (pair in attributes) {
              val k = pair.first
              val v = pair.second
              if (k != null && v != null) put(k, v)
            }
          }
        }
        // A field qualifies only if it has an id, takes text, is not excluded from autofill and is
        // VISIBLE. Its order number is assigned even when its kind is NONE, so unclassified fields
        // keep positions that compare with classified ones.
        if (autofillId != null && node.autofillType == View.AUTOFILL_TYPE_TEXT &&
            node.importantForAutofill != View.IMPORTANT_FOR_AUTOFILL_NO &&
            node.importantForAutofill != View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS &&
            node.visibility == View.VISIBLE) {
          val hints = node.autofillHints?.toList().orEmpty()
          val kind = AutofillRules.classifyField(hints, node.inputType, attrs, node.idEntry, node.hint?.toString())
          val value = if (readValues) node.autofillValue?.takeIf { it.isText }?.textValue else null
          val signals = AutofillRules.PasswordFieldSignals(hints, attrs, node.idEntry, node.hint?.toString())
          val field = Field(autofillId, kind, value, order++, signals)
          allTextFields.add(field)
          if (kind != AutofillRules.FieldKind.NONE) fields.add(field)
        } else if (!isPasswordInput(node.inputType)) {
          // Other nodes, unless password inputs: collect bounded page text (id, text, descriptions, HTML attrs).
          pageText.addPage(node.idEntry)
          // Text and content descriptions are skipped for text-typed nodes that failed the check
          // above, so their typed content never reaches the page text.
          if (node.autofillType != View.AUTOFILL_TYPE_TEXT) {
            pageText.addPage(node.text)
            pageText.addPage(node.contentDescription)
          }
          for (key in listOf("id", "name", "action", "aria-label")) pageText.addPage(attrs[key])
          if (attrs["type"]?.lowercase() in setOf("submit", "button")) pageText.addPage(attrs["value"])
        }
        if (node.importantForAutofill != View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS &&
            node.importantForAutofill != View.IMPORTANT_FOR_AUTOFILL_YES_EXCLUDE_DESCENDANTS) {
          // Nodes that exclude their descendants are not descended into, so fields and text
          // beneath them never appear.
          for (i in 0 until node.childCount) visit(node.getChildAt(i))
        }
      }

      for (w in 0 until structure.windowNodeCount) visit(structure.getWindowNodeAt(w).rootViewNode)

      // Fallback username: when no field is classified as a username, the last unclassified text
      // field before the first password field.
      val passwords = fields.filter { it.kind == AutofillRules.FieldKind.PASSWORD }
      val explicit = fields.filter { it.kind == AutofillRules.FieldKind.USERNAME }
      // Example: fields email (NONE, 0), note (NONE, 1) and pass (PASSWORD, 2) with no USERNAME
      // field give note as the fallback. With any USERNAME field, or with no password field,
      // explicit is used unchanged.
      val fallbackUsername = if (explicit.isNotEmpty() || passwords.isEmpty()) explicit
      else passwords.first().let { pw ->
        allTextFields.lastOrNull { it.order < pw.order && it.kind == AutofillRules.FieldKind.NONE }
      }?.let { listOf(it) } ?: explicit

      // Password-role evidence: the username and password fields' hints, ids and form attributes,
      // plus the collected page text.
      val formText = (fallbackUsername + passwords).joinToString(" ") { f ->
        val s = f.signals
        (s.autofillHints + listOfNotNull(s.idEntry, s.hint) +
            listOf("id", "name", "placeholder", "aria-label", "autocomplete")
                .mapNotNull { s.htmlAttributes[it] })
            .joinToString(" ")
      }
      val pageTextJoined = pageText.toString()
      val passwordSignals = passwords.map { it.signals }
      // The Boolean list marks which password fields hold text. The index returned, if any,
      // chooses which password field supplies passwordValue.
      val savePasswordIndex =
          if (readValues) AutofillRules.savePasswordIndex(
              AutofillRules.passwordRoles(passwordSignals, formText, pageTextJoined, null),
              passwords.map { !it.value.isNullOrEmpty() })
          else null

      ParsedStructure(
          packageName = structure.activityComponent.packageName,
          webDomain = webDomain,
          webScheme = webScheme,
          usernameIds = fallbackUsername.map { it.id },
          passwordIds = passwords.map { it.id },
          usernameValue = fallbackUsername.firstOrNull { !it.value.isNullOrEmpty() }?.value,
          passwordValue = savePasswordIndex?.let { passwords[it].value },
          passwordSignals = passwordSignals,
          formText = formText,
          pageText = pageTextJoined,
      )
    }
  }

  private fun StringBuilder.addPage(s: CharSequence?) {
    // Appends at most the remaining room, plus a space. For example, at length 3990 a 20-character
    // string adds 10 characters and a space, ending at 4001. From then on nothing more is added.
    if (!s.isNullOrEmpty() && length < MAX_PAGE_TEXT) append(s.subSequence(0, minOf(s.length, MAX_PAGE_TEXT - length))).append(' ')
  }

  /**
   * True only for text-class input types whose variation is one of the three listed values. Such
   * nodes add nothing to the page text.
   */
  private fun isPasswordInput(inputType: Int): Boolean {
    val cls = inputType and InputType.TYPE_MASK_CLASS
    val variation = inputType and InputType.TYPE_MASK_VARIATION
    return cls == InputType.TYPE_CLASS_TEXT && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
        variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
        variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
  }
}
