/*
 * Answers Android autofill fill and save requests for other apps and websites. A fill is first
 * checked on the calling thread for the feature switch and a view structure. If both are present,
 * one background worker parses the structure, resolves its origin, looks up vault matches and
 * builds a response. Its datasets hold no values; each opens AutofillAuthActivity or
 * SuggestionPickActivity through a PendingIntent, keyed by a PendingRequest stored in
 * PendingRequests. Every fill outcome is recorded once through diag. A save parses every fill
 * context with values, picks one capture and answers with an authentication sender for a SAVE
 * request.
 */
package mx.sollevo.tecolote.autofill

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.util.Log
import android.view.autofill.AutofillId
import android.widget.inline.InlinePresentationSpec
import mx.sollevo.tecolote.R
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Framework-backed autofill. Every fill request re-parses the raw structure;
 * the only data carried between calls is the client-state bundle the platform
 * echoes back for the username capture (see [AutofillRules.carriedUsername]).
 * The decision logic is in [AutofillRules].
 */
class TecoloteAutofillService : AutofillService() {

    /**
     * A single thread means fills are parsed and built one at a time, in the order they arrive. It
     * lives as long as the service instance and is shut down in onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Each path answers the callback at most once: at once with null on the early return, or from
     * the worker once the request is built, unless it was cancelled by then.
     */
    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        // Only the last fill context is used to build the fill. Earlier contexts are read only by
        // carriedUsernameState, for the username it carries.
        val structure = request.fillContexts.lastOrNull()?.structure
        val enabled = AutofillPrefs.isFeatureEnabled(this)
        // Disabled or no structure: answer empty right away, recording why.
        if (!enabled || structure == null) {
            // Here the plan is computed only for its reason string, so the field counts are passed
            // as zero before anything is parsed.
            val decision = AutofillRules.planFill(
                featureEnabled = enabled, hasStructure = structure != null, usernameFields = 0,
                passwordFields = 0, ownPackage = false, originRejectReason = null,
                unlocked = false, matches = 0,
            )
            // This parse feeds only the diagnostics record. A parse failure becomes null, so the
            // empty answer still goes out.
            val parsed = structure?.let {
                try { StructureParser.parse(it, readValues = false) } catch (_: Exception) { null }
            }
            // No candidate count is passed to passwordRoles, the same as the locked-vault call
            // further down.
            val hasNewPassword = parsed?.passwordRoles(null)?.any { it.isNew } ?: false
            val newReason = AutofillRules.newPasswordReason(hasNewPassword, featureEnabled = enabled, respond = true)
            // When a new-password reason exists, it is joined before the plan's reason with a
            // semicolon, so the record keeps both.
            diag(structure?.activityComponent?.packageName, parsed,
                parsed?.usernameIds?.size ?: 0, parsed?.passwordIds?.size ?: 0,
                if (newReason != null) "$newReason;${decision.reason}" else decision.reason)
            callback.onSuccess(null)
            return
        }
        // Enabled with a view tree: parse and build the response off the calling thread.
        worker.execute {
            try {
                val parsed = StructureParser.parse(structure, readValues = false)
                val response = buildFillResponse(request, parsed, cancellationSignal)
                // Cancellation is checked only after the build. A request cancelled by then gets
                // no callback at all.
                if (!cancellationSignal.isCanceled) callback.onSuccess(response)
            } catch (e: Exception) {
                Log.w(TAG, "fill request failed: ${e.javaClass.simpleName}")
                // A thrown fill is a distinct outcome from a response built with nothing.
                diag(structure.activityComponent?.packageName, null, 0, 0, "error:${e.javaClass.simpleName}")
                if (!cancellationSignal.isCanceled) callback.onSuccess(null)
            }
        }
    }

    /** Record one request once its outcome (plus any new-password prefix) is final.
     *  Observation only — never influences the response. */
    private fun diag(pkg: String?, parsed: ParsedStructure?, users: Int, pws: Int, reason: String) {
        // hasWebDomain is true only for a non-empty web domain. webSchemeHttps is null when nothing
        // was parsed or no scheme was found; otherwise it is a case-insensitive match on "https".
        AutofillDiagnostics.record(
            this, AutofillDiagnostics.Record(
                at = System.currentTimeMillis(),
                packageName = pkg,
                hasWebDomain = !parsed?.webDomain.isNullOrEmpty(),
                webSchemeHttps = parsed?.webScheme?.equals("https", ignoreCase = true),
                usernameFields = users,
                passwordFields = pws,
                reason = reason,
            )
        )
    }

    private fun buildFillResponse(
        request: FillRequest,
        parsed: ParsedStructure,
        cancel: CancellationSignal,
    ): FillResponse? {
        val usernames = parsed.usernameIds.size
        val passwords = parsed.passwordIds.size
        // packageName on the right is this service's own package, from Context, so this is true
        // when the form belongs to the app itself.
        val originIsOwn = parsed.packageName == packageName

        val resolved = when {
            parsed.isEmpty || originIsOwn -> null // never offer Tecolote to Tecolote
            else -> AutofillRules.resolveOriginDetailed(
                parsed.packageName, AppIdentity.signers(this, parsed.packageName),
                parsed.webDomain, parsed.webScheme, AppIdentity.browsers(this),
            )
        }
        // This first plan assumes an unlocked vault with one candidate. It therefore judges only
        // the feature, the field counts and the origin, before any vault work is done.
        val preFill = AutofillRules.planFill(
            featureEnabled = true, hasStructure = true, usernameFields = usernames,
            passwordFields = passwords, ownPackage = originIsOwn,
            originRejectReason = resolved?.rejectReason, unlocked = true, matches = 1,
        )
        if (!preFill.respond) {
            // A rejected origin that shows a new-password field is recorded as such.
            val hasNewPassword = preFill.reason.startsWith("origin_rejected:") &&
                parsed.passwordRoles(null).any { it.isNew }
            val newReason = AutofillRules.newPasswordReason(hasNewPassword, featureEnabled = true, respond = false)
            diag(parsed.packageName, parsed,
                usernames, passwords, if (newReason != null) "$newReason;${preFill.reason}" else preFill.reason)
            return null
        }
        val origin = resolved?.origin ?: return null

        // Prompt for a deferred login save for this site; a failure must not block the fill.
        try { PendingSaves.promptDue(this, origin) } catch (e: Exception) {
            Log.w(TAG, "pending save prompt failed: ${e.javaClass.simpleName}")
        }

        // Vault state is captured once and shared by both decisions below.
        val index = SessionIndex.current()
        val candidates = if (index == null) {
            emptyList()
        } else {
            // Only app origins get linked domains. These are the package's candidate domains from
            // all vault domains, checked through asset links within 2,500 ms. Web origins pass an
            // empty list.
            val linked = if (origin is AutofillRules.Origin.App) {
                val domains = AutofillRules.candidateDomainsForPackage(origin.packageName, SessionIndex.allDomains())
                // Skip the asset-links check once the request is already cancelled.
                if (cancel.isCanceled) emptyList()
                else AssetLinksVerifier.verify(origin.packageName, origin.certSha256, domains, 2_500L)
            } else emptyList()
            // No more than MAX_SUGGESTIONS matches are offered. For example, 8 matches give only
            // the first 5 as datasets.
            SessionIndex.matches(origin, linked).take(MAX_SUGGESTIONS)
        }

        // Split password fields by role; when only one kind is present, fill them all.
        val passwordIds = parsed.passwordIds
        // The roles run parallel to passwordIds by index. The candidate count is null while the
        // vault is locked.
        val roles = parsed.passwordRoles(if (index == null) null else candidates.size)
        val newPw = passwordIds.filterIndexed { i, _ -> roles[i].isNew }
        val oldPw = passwordIds.filterIndexed { i, _ -> !roles[i].isNew }
        // Example: fields [current, new, confirm] with roles old, new, new give newPw of two ids,
        // so only current is filled. If all three are new, or all three are old, all three are
        // filled.
        val fillPw = if (newPw.isEmpty() || oldPw.isEmpty()) passwordIds else oldPw
        // Username ids come first, then the password ids chosen above. Every credential dataset
        // sets these same ids.
        val allIds = parsed.usernameIds + fillPw

        // One PendingRequest serves every dataset in this response. Each auth sender carries its
        // id, so the chosen row can be resolved against the stored ids and origin.
        val pending = PendingRequest(
            PendingRequests.newId(), PendingRequest.Kind.FILL, origin, parsed.usernameIds, fillPw, null, null, null,
        )
        PendingRequests.put(pending)

        // Inline suggestions exist only from API 30. Below that, the spec list is empty and the
        // maximum is zero, so every dataset is shown in the menu only.
        val inlineSpecs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) request.inlineSuggestionsRequest?.inlinePresentationSpecs.orEmpty() else emptyList()
        val maxInline = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) request.inlineSuggestionsRequest?.maxSuggestionCount ?: 0 else 0

        val response = FillResponse.Builder()
        val newPresent = AutofillRules.newPasswordReason(newPw.isNotEmpty(), true, respond = true)
        // Counts datasets in the order they are added: suggestion, candidates, then the pinned
        // row. With a maxInline of 3, a suggestion and 3 candidates, the suggestion and the first
        // two candidates go inline and the rest stay in the menu.
        var inline = 0
        if (newPw.isNotEmpty()) {
            response.addDataset(suggestionDataset(newPw, inlineSpecs, inline++, maxInline))
        }
        if (index != null) {
            candidates.forEach { c ->
                response.addDataset(dataset(allIds, authSender(pending.id, Pair(c.vaultId, c.itemId)), c.title,
                    c.username.takeIf { it.isNotEmpty() }, inlineSpecs, inline++, maxInline))
            }
            // The pinned last row always appears. It reads "search" when the vault is unlocked and
            // "unlock" when it is locked, with no item attached.
            response.addDataset(dataset(allIds, authSender(pending.id, null),
                getString(R.string.tecolote_autofill_search), null, inlineSpecs, inline++, maxInline, true))
        } else {
            response.addDataset(dataset(allIds, authSender(pending.id, null),
                getString(R.string.tecolote_autofill_unlock), null, inlineSpecs, inline++, maxInline, true))
        }

        // The second plan uses the real vault state and candidate count. originIsOwn is false
        // because an own origin already returned above.
        val decision = if (index != null) {
            AutofillRules.planFill(true, true, usernames, passwords, false, null, true, candidates.size)
        } else {
            AutofillRules.planFill(true, true, usernames, passwords, false, null, false, 0)
        }
        diag(parsed.packageName, parsed, usernames, passwords,
            if (newPresent != null) "$newPresent;${decision.reason}" else decision.reason)

        // Without a save plan, no SaveInfo is set, so the platform is not asked to offer a save
        // for this screen.
        saveInfo(parsed)?.let { response.setSaveInfo(it) }
        carriedUsernameState(request, parsed)?.let { response.setClientState(it) }
        return response.build()
    }

    /**
     * Bundle the captured username into [android.service.autofill.FillResponse.Builder.setClientState]
     * so the next save request can inherit it (for a step that yielded no
     * username). Returns null when there's no username to carry.
     */
    private fun carriedUsernameState(request: FillRequest, parsed: ParsedStructure): Bundle? {
        val current = AutofillRules.SaveStep(parsed.packageName, parsed.webDomain, null, null)
        // All fill contexts except the current one are parsed again with values. Contexts that
        // fail to parse are dropped.
        val earlier = request.fillContexts.dropLast(1).mapNotNull { ctx ->
            try { StructureParser.parse(ctx.structure, readValues = true).toSaveStep() } catch (_: Exception) { null }
        }
        // The step carried in the previous client state comes first, followed by the earlier
        // contexts.
        val carry = listOfNotNull(carriedStepFrom(request.clientState)) + earlier
        val username = AutofillRules.carriedUsername(carry, current) ?: return null
        return Bundle().also {
            it.putCharSequence(STATE_USERNAME, username)
            it.putString(STATE_PACKAGE, parsed.packageName)
            it.putString(STATE_DOMAIN, parsed.webDomain)
        }
    }

    private fun saveInfo(parsed: ParsedStructure): SaveInfo? {
        // The plan's required and optional entries are indexes into parsed.passwordIds.
        val plan = AutofillRules.planSave(parsed.usernameIds.size, parsed.passwordIds.size, Build.VERSION.SDK_INT)
            ?: return null
        val required = plan.requiredPasswords.map { parsed.passwordIds[it] }.toTypedArray()
        val optional = (if (plan.includeUsernames) parsed.usernameIds else emptyList()) +
            plan.optionalPasswords.map { parsed.passwordIds[it] }
        // Both kinds of field give USERNAME or PASSWORD; when neither kind is present, the type is
        // 0.
        val type = (if (parsed.usernameIds.isNotEmpty()) SaveInfo.SAVE_DATA_TYPE_USERNAME else 0) or
            (if (parsed.passwordIds.isNotEmpty()) SaveInfo.SAVE_DATA_TYPE_PASSWORD else 0)
        val builder = if (required.isNotEmpty()) SaveInfo.Builder(type, required) else SaveInfo.Builder(type)
        if (optional.isNotEmpty()) builder.setOptionalIds(optional.toTypedArray())
        // FLAG_DELAY_SAVE exists only from API 29. Below that, delaySave is dropped and only the
        // invisibility flag is set.
        val flags = if (plan.delaySave && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SaveInfo.FLAG_DELAY_SAVE or SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE
        } else SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE
        builder.setFlags(flags)
        builder.setDescription(getString(R.string.tecolote_autofill_save_description))
        return builder.build()
    }

    /** A "suggest a password" dataset for new-password fields. It carries no
     *  values; picking it goes through [SuggestionPickActivity]. */
    private fun suggestionDataset(
        ids: List<AutofillId>, inlineSpecs: List<InlinePresentationSpec>, inline: Int, maxInline: Int,
    ): Dataset {
        val title = getString(R.string.tecolote_autofill_suggest_title)
        val subtitle = getString(R.string.tecolote_autofill_suggest_subtitle)
        val menu = Presentations.menu(this, title, subtitle)
        val b = Dataset.Builder(menu)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && inlineSpecs.isNotEmpty() && inline < maxInline) {
            // coerceAtMost reuses the last spec when there are fewer specs than slots. For
            // example, one spec with inline 2 uses spec 0.
            val spec = inlineSpecs[inline.coerceAtMost(inlineSpecs.size - 1)]
            Presentations.inline(this, spec, title, subtitle)?.let { b.setInlinePresentation(it) }
        }
        // Each id is set with a null value, so the field is listed but gets no value until the
        // authentication result supplies one.
        ids.forEach { id -> b.setValue(id, null, menu) }
        b.setAuthentication(suggestionSender(ids))
        return b.build()
    }

    private fun suggestionSender(ids: List<AutofillId>): IntentSender {
        val intent = Intent(this, SuggestionPickActivity::class.java)
            .putParcelableArrayListExtra(SuggestionPickActivity.EXTRA_IDS, ArrayList(ids))
        // Mutable so the platform can add the assist extras the result depends on.
        val flags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
        // A fresh request code each time keeps each PendingIntent distinct. That way
        // FLAG_CANCEL_CURRENT does not cancel the senders of other datasets in the same response.
        return PendingIntent.getActivity(this, REQUEST_CODES.incrementAndGet(), intent, flags).intentSender
    }

    /** A dataset that is unlocked through [sender]; shown as a menu row and,
     *  where the keyboard allows it, as an inline suggestion. */
    private fun dataset(
        ids: List<AutofillId>, sender: IntentSender,
        title: String, subtitle: String?, inlineSpecs: List<InlinePresentationSpec>,
        inline: Int, maxInline: Int, pinned: Boolean = false,
    ): Dataset {
        val p = Presentations.menu(this, title, subtitle)
        val b = Dataset.Builder(p)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && inlineSpecs.isNotEmpty() && inline < maxInline) {
            val spec = inlineSpecs[inline.coerceAtMost(inlineSpecs.size - 1)]
            Presentations.inline(this, spec, title, subtitle, pinned)?.let { b.setInlinePresentation(it) }
        }
        ids.forEach { id -> b.setValue(id, null, p) }
        b.setAuthentication(sender)
        return b.build()
    }

    /**
     * item is null for the search or unlock row and for saves. Otherwise it names the vault and
     * item the row was built for.
     */
    private fun authSender(requestId: String, item: Pair<String, String>?): IntentSender {
        val intent = Intent(this, AutofillAuthActivity::class.java)
            .putExtra(AutofillAuthActivity.EXTRA_REQUEST_ID, requestId)
        if (item != null) {
            intent.putExtra(AutofillAuthActivity.EXTRA_VAULT_ID, item.first)
            intent.putExtra(AutofillAuthActivity.EXTRA_ITEM_ID, item.second)
        }
        val flags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
        return PendingIntent.getActivity(this, REQUEST_CODES.incrementAndGet(), intent, flags).intentSender
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        // Never attempt a save while the feature is off.
        if (!AutofillPrefs.isFeatureEnabled(this)) { callback.onSuccess(); return }
        try {
            // Contexts that fail to parse are dropped. So picked.step indexes this steps list, not
            // request.fillContexts.
            val steps = request.fillContexts.map { ctx ->
                try { StructureParser.parse(ctx.structure, readValues = true) } catch (_: Exception) { null }
            }.filterNotNull()
            val picked = AutofillRules.pickSaveCapture(steps.map { it.toSaveStep() }, carriedStepFrom(request.clientState))
            val pickedStep = picked?.let { steps[it.step] }
            // A capture from this app's own package never resolves an origin, so it falls through
            // to the skip branch.
            val origin = if (pickedStep != null && pickedStep.packageName != packageName)
                AppIdentity.resolveOrigin(this, pickedStep) else null
            if (picked != null && pickedStep != null && origin != null) {
                // Link the pending-save prompt to this save; a failure only loses the link.
                val link = try { PendingSaves.linkForSave(this, origin) } catch (_: Exception) { null }
                val pending = PendingRequest(PendingRequests.newId(), PendingRequest.Kind.SAVE, origin,
                    pickedStep.usernameIds, pickedStep.passwordIds, null,
                    picked.username, picked.password, link)
                PendingRequests.put(pending)
                val sender = authSender(pending.id, null) // save, no item
                callback.onSuccess(sender)
            } else {
                // "own_package" is chosen only when a capture was picked from this app. Every
                // other failure to resolve an origin reports "origin_rejected".
                val reason = when {
                    picked == null -> "no_password"
                    pickedStep?.packageName == packageName -> "own_package"
                    else -> "origin_rejected"
                }
                Log.i(TAG, "save skipped: $reason (contexts=${request.fillContexts.size})")
                callback.onSuccess()
            }
        } catch (e: Exception) {
            Log.w(TAG, "save request failed: ${e.javaClass.simpleName}")
            // Any exception outside the inner parse and link guards fails the save with a
            // user-visible message instead of success.
            callback.onFailure(getString(R.string.tecolote_autofill_save_failed))
        }
    }

    override fun onDestroy() {
        // Interrupts a running fill and drops queued ones before the service is torn down.
        worker.shutdownNow()
        super.onDestroy()
    }

    /**
     * Maps a parse taken with values onto the step shape that the save and carry rules compare.
     */
    private fun ParsedStructure.toSaveStep() = AutofillRules.SaveStep(
        packageName, webDomain, usernameValue, passwordValue,
    )

    companion object {
        /** Keys carried on the FillResponse client state. */
        const val STATE_PACKAGE = "mx.sollevo.tecolote.autofill.state.PACKAGE"
        const val STATE_DOMAIN = "mx.sollevo.tecolote.autofill.state.DOMAIN"
        const val STATE_USERNAME = "mx.sollevo.tecolote.autofill.state.USERNAME"
        private const val TAG = "TecoloteAutofill"
        /** Cap on vault matches offered in one response. */
        private const val MAX_SUGGESTIONS = 5

        // One counter, starting at 1000, is shared by both kinds of sender. It lives in the
        // companion, so codes stay unique across service instances within the process.
        private val REQUEST_CODES = AtomicInteger(1000)
    }
}

/*
 * Rebuilds the save step carried in an autofill client-state Bundle, reading username, package and
 * optional domain under fixed keys.
 */
/** Rebuilds the step carried over in the client state, or null when it lacks the username or package. */
fun carriedStepFrom(state: Bundle?): AutofillRules.SaveStep? {
    val username = state?.getCharSequence(TecoloteAutofillService.STATE_USERNAME) ?: return null
    val pkg = state.getString(TecoloteAutofillService.STATE_PACKAGE) ?: return null
    // The domain may be null, and the last argument is always null.
    return AutofillRules.SaveStep(pkg, state.getString(TecoloteAutofillService.STATE_DOMAIN), username, null)
}
