package mx.sollevo.tecolote.autofill

import android.text.InputType
import java.util.Locale
import org.json.JSONArray

/**
 * Pure heuristics for autofill: caller origin resolution, fill and save planning,
 * view classification and password-role detection.
 */
object AutofillRules {

    // ----- fingerprints ---------------------------------------------------------------

    private val HEX64 = Regex("[0-9A-F]{64}")

    /** Normalizes a SHA-256 fingerprint to colon-separated uppercase hex pairs,
     *  or null if it is not a valid fingerprint. */
    fun normalizeFingerprint(raw: String?): String? {
        val cleaned = raw?.trim()?.replace(":", "")?.uppercase() ?: return null
        if (!HEX64.matches(cleaned)) return null
        return cleaned.chunked(2).joinToString(":")
    }

    /** Formats each byte of a raw SHA-256 digest and joins them with colons. */
    fun fingerprintOf(sha256: ByteArray): String =
        sha256.joinToString(":") { "%02X".format(Locale.ROOT, it.toInt() and 0xFF) }

    /** Canonical identity for an app with one or more signers: the sorted, distinct
     *  normalized fingerprints. Null when any signer fails to normalize, so the
     *  complete input set is compared independently of its order. */
    fun signerIdentity(signers: List<String>): String? {
        val normalized = signers.mapNotNull(::normalizeFingerprint).distinct().sorted()
        return normalized.takeIf { it.isNotEmpty() && it.size == signers.size }?.joinToString(";")
    }

    // ----- origins --------------------------------------------------------------------

    private val HOST = Regex("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*")
    private val GENERIC_SEGMENTS =
        setOf("com", "org", "net", "app", "android", "mobile", "www", "apps")

    sealed class Origin {
        data class App(val packageName: String, val certSha256: String) : Origin()
        data class Web(val domain: String, val browserPackage: String) : Origin()
    }

    /** Label-boundary host match: true when [host] equals [domain] or is a subdomain
     *  of it (case-insensitive, a leading dot on [domain] is ignored). Sibling and
     *  prefix-lookalike hosts do not match, and an empty domain never matches. */
    fun hostCoveredBy(host: String, domain: String): Boolean {
        val h = host.lowercase()
        val d = domain.lowercase().removePrefix(".")
        return d.isNotEmpty() && (h == d || h.endsWith(".$d"))
    }

    fun isValidHost(host: String?): Boolean =
        host != null && HOST.matches(host) && host.any { !it.isDigit() && it != '.' }

    fun resolveOrigin(
        packageName: String,
        signers: List<String>,
        webDomain: String?,
        webScheme: String?,
        browsers: Map<String, Set<String>>,
    ): Origin? = resolveOriginDetailed(
        packageName = packageName,
        signers = signers,
        webDomain = webDomain,
        webScheme = webScheme,
        browsers = browsers,
    ).origin

    /**
     * Resolves the caller to an entry-matching origin.
     *
     * - A non-browser caller is identified solely by [packageName] + the fully-normalized
     *   [signers] set; [webDomain] is ignored.
     * - A caller present in [browsers] that reports a web domain is a web caller: a
     *   non-https scheme is rejected, the domain must be a valid host, and, when the
     *   browser has pinned fingerprints, EVERY presented signer must be one of them.
     */
    fun resolveOriginDetailed(
        packageName: String,
        signers: List<String>,
        webDomain: String?,
        webScheme: String?,
        browsers: Map<String, Set<String>>,
    ): OriginResult {
        val appSigner = signerIdentity(signers)
        val domain = webDomain?.trim()?.lowercase()?.removeSuffix(".")
        val browserPins = browsers[packageName]
        if (domain != null && domain.isNotEmpty() && browserPins != null) {
            val presented = signers.mapNotNull { normalizeFingerprint(it) }
            val certTrusted = if (browserPins.isEmpty()) true
                else presented.isNotEmpty() && presented.all { it in browserPins }
            val https = webScheme == null || webScheme.equals("https", ignoreCase = true)
            return when {
                !certTrusted -> OriginResult(null, "browser_cert_mismatch")
                !https -> OriginResult(null, "browser_not_https")
                !isValidHost(domain) -> OriginResult(null, "browser_bad_host")
                else -> OriginResult(Origin.Web(domain, packageName), null)
            }
        }
        val identity = appSigner ?: return OriginResult(null, "no_signer")
        return OriginResult(Origin.App(packageName, identity), null)
    }

    data class OriginResult(val origin: Origin?, val rejectReason: String?)

    // ----- fill planning -------------------------------------------------------------

    data class FillPlan(val respond: Boolean, val unlockOnly: Boolean, val reason: String)

    /**
     * Pure fill gate. The feature flag, structure, field shape, own-package and origin
     * checks apply first; a locked vault then gets an unlock-only response, and an
     * unlocked one responds according to the number of matches.
     */
    fun planFill(
        featureEnabled: Boolean,
        hasStructure: Boolean,
        usernameFields: Int,
        passwordFields: Int,
        ownPackage: Boolean,
        originRejectReason: String?,
        unlocked: Boolean,
        matches: Int,
    ): FillPlan = when {
        !featureEnabled -> FillPlan(false, false, "feature_disabled")
        !hasStructure -> FillPlan(false, false, "no_structure")
        usernameFields == 0 && passwordFields == 0 -> FillPlan(false, false, "empty_fields")
        ownPackage -> FillPlan(false, false, "own_package")
        originRejectReason != null -> FillPlan(false, false, "origin_rejected:$originRejectReason")
        !unlocked -> FillPlan(true, true, "locked_offer_unlock")
        matches == 0 -> FillPlan(true, false, "no_matches")
        else -> FillPlan(true, false, "matches($matches)")
    }

    // ----- browser allowlist ---------------------------------------------------------

    /** Parses allowlist lines: a browser package followed by its certificate
     *  fingerprints. Blank lines are skipped and invalid fingerprints dropped. */
    fun parseBrowserAllowlist(lines: Iterable<String>): Map<String, Set<String>> {
        val out = mutableMapOf<String, Set<String>>()
        for (line in lines) {
            val parts = line.split(' ', '\t').map { it.trim() }.filter { it.isNotEmpty() }
            val pkg = parts.firstOrNull() ?: continue
            out[pkg] = parts.drop(1).mapNotNull(::normalizeFingerprint).toSet()
        }
        return out
    }

    // ----- Android app-link / Credential Manager delegation -------------------------

    const val LOGIN_CREDS_RELATION =
        "delegate_permission/common.get_login_creds"

    /**
     * Pure app-link verifier for LOGIN_CREDS delegation. Fingerprints on both sides are
     * canonicalized before comparison. Malformed data, a missing relation, or a package
     * mismatch refuses delegation.
     */
    fun assetLinksGrantLogin(
        json: String,
        packageName: String,
        certSha256: String,
    ): Boolean {
        val expected = certSha256.split(';', ',').mapNotNull(::normalizeFingerprint)
        if (expected.isEmpty()) return false
        val statements = try {
            JSONArray(json)
        } catch (e: Exception) {
            return false
        }
        for (i in 0 until statements.length()) {
            val statement = statements.optJSONObject(i) ?: continue
            val relation = statement.optJSONArray("relation") ?: continue
            if (!(0 until relation.length()).any {
                    relation.optString(it) == LOGIN_CREDS_RELATION
                }
            ) continue
            val target = statement.optJSONObject("target") ?: continue
            if (target.optString("namespace") != "android_app" ||
                target.optString("package_name") != packageName
            ) continue
            val fingerprints = target.optJSONArray("sha256_cert_fingerprints") ?: continue
            val published = buildSet {
                for (j in 0 until fingerprints.length()) {
                    normalizeFingerprint(fingerprints.optString(j))?.let(::add)
                }
            }
            if (expected.all { it in published }) return true
        }
        return false
    }

    /**
     * Derives up to [max] candidate domains for [packageName]: valid hosts from
     * [domains] whose first label equals a segment of the package name. Short and
     * generic package segments are ignored so they cannot create broad matches.
     */
    fun candidateDomainsForPackage(
        packageName: String,
        domains: Collection<String>,
        max: Int = 5,
    ): List<String> {
        val lower = packageName.lowercase()
        val tokens = lower.split('.').filter { it.length >= 3 && it !in GENERIC_SEGMENTS }.toSet()
        return domains.asSequence()
            .map { it.lowercase() }
            .filter(::isValidHost)
            .filter { domain -> domain.split('.').firstOrNull()?.let(tokens::contains) == true }
            .distinct()
            .take(max)
            .toList()
    }

    // ----- view classification --------------------------------------------------------

    enum class FieldKind { USERNAME, PASSWORD, NONE }

    private val PASSWORD_HINTS = setOf(
        "password", "current-password", "new-password",
        "currentpassword", "newpassword", "passwordauto",
    )
    private val USERNAME_HINTS = setOf(
        "username", "emailaddress", "email", "phone",
        "phonenumber", "newusername", "personname",
    )
    private val PASSWORD_WORDS =
        listOf("password", "passwd", "contraseña", "contrasena", "clave", "pass", "pwd")
    private val USERNAME_WORDS = listOf(
        "user", "usuario", "email", "e-mail", "correo", "login",
        "account", "cuenta", "identifier",
    )

    /**
     * Classifies one parsed view. Signals are consulted in precedence order: autofill
     * hints, then the text input type, then WebView HTML attributes, and finally
     * name-like attributes (id entry, hint, name, placeholder, aria-label).
     */
    fun classifyField(
        autofillHints: List<String>,
        inputType: Int,
        htmlAttributes: Map<String, String>,
        idEntry: String?,
        hint: String?,
    ): FieldKind {
        val hints = autofillHints.map { it.lowercase().replace("_", "") }
        if (hints.any { it.contains("otp") || it.contains("smsotp") || it.contains("creditcard") }) {
            return FieldKind.NONE
        }
        if (hints.any { it in PASSWORD_HINTS }) return FieldKind.PASSWORD
        if (hints.any { it in USERNAME_HINTS }) return FieldKind.USERNAME

        val klass = inputType and InputType.TYPE_MASK_CLASS
        if (klass == InputType.TYPE_CLASS_TEXT) {
            when (inputType and InputType.TYPE_MASK_VARIATION) {
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ->
                    return FieldKind.PASSWORD
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS ->
                    return FieldKind.USERNAME
            }
        }

        val html = htmlAttributes.mapKeys { it.key.lowercase() }.mapValues { it.value.lowercase() }
        val autocomplete = html["autocomplete"].orEmpty()
        if (autocomplete.contains("one-time-code") || autocomplete.startsWith("cc-")) {
            return FieldKind.NONE
        }
        when (html["type"]) {
            "number", "search", "url", "button", "submit", "hidden", "checkbox", "radio" ->
                return FieldKind.NONE
            "password" -> return FieldKind.PASSWORD
            "email" -> return FieldKind.USERNAME
        }
        if (autocomplete.contains("password")) return FieldKind.PASSWORD
        if (autocomplete.contains("username") || autocomplete.contains("email")) {
            return FieldKind.USERNAME
        }

        val signal = listOfNotNull(
            idEntry, hint, html["name"], html["id"], html["placeholder"], html["aria-label"],
        ).joinToString(" ").lowercase()
        if (signal.contains("otp") || signal.contains("search") || signal.contains("buscar")) {
            return FieldKind.NONE
        }
        if (PASSWORD_WORDS.any(signal::contains)) return FieldKind.PASSWORD
        if (USERNAME_WORDS.any(signal::contains)) return FieldKind.USERNAME
        return FieldKind.NONE
    }

    // ----- password-manager context (role disambiguation) -----------------------------

    private val SIGNUP_WORDS = listOf(
        "sign up", "signup", "sign_up", "sign-up",
        "register", "registr", "regístr",
        "crear cuenta", "crear una cuenta", "crea tu cuenta",
        "create account", "create an account", "create your account",
        "createaccount", "create_account", "create-account",
        "new account", "nueva cuenta", "newusername", "new-username",
    )
    private val LOGIN_WORDS = listOf(
        "sign in", "signin", "sign_in", "sign-in",
        "log in", "login", "log_in", "log-in",
        "iniciar sesión", "inicia sesión", "iniciar sesion", "inicia sesion",
        "forgot", "olvidaste", "olvidé", "olvide",
    )

    /** True when [text] contains a signup / account-creation word. */
    fun looksLikeSignup(text: String): Boolean {
        val lower = text.lowercase()
        return SIGNUP_WORDS.any(lower::contains)
    }

    /** True when [text] contains a login-intent word. Used only to break the tie of a
     *  single unsignaled password field. */
    fun looksLikeLogin(text: String): Boolean {
        val lower = text.lowercase()
        return LOGIN_WORDS.any(lower::contains)
    }

    /** The role of one password field: what the page said about it explicitly, or
     *  (for a multi-field form) the conventional position. */
    enum class PasswordRole {
        /** The user's existing password: a current/old signal, or the first field of
         *  a form with three or more password fields. */
        CURRENT,
        /** A brand-new password being created: a new-password signal, the first field
         *  of a two-field form, or the second field of a larger form. */
        NEW,
        /** A confirmation field: a confirm signal, the second field of a two-field
         *  form, or any later field of a larger form. */
        CONFIRM,
        /** No signal and no safe convention (e.g. one field on an ambiguous page). */
        UNKNOWN;

        val isNew: Boolean get() = this == NEW || this == CONFIRM
    }

    // Explicit role signals. Confirmation is checked before new, so "confirm new
    // password" reads as a confirmation; words use non-letter boundaries so "nueva"
    // does not fire inside "renueva".
    private val CONFIRM_RE = Regex(
        "confirm|repeat|repite|repetir|repita|retype|re-type|re_type|reenter|re-enter|re_enter" +
            "|again|otra vez|verify|verifica" +
            // numbered second-field names such as password2 / pass_2.
            "|(password|passwd|pwd|pass|contraseña|contrasena|clave)[_-]?2([^0-9]|$)",
    )
    private val NEW_RE = Regex(
        "(^|[^a-z])(new|nueva|nuevo)([^a-z]|$)|newpass|newpwd|new_pass|new-pass|nuevacontrase|nueva_contrase|nueva_clave",
    )
    private val CURRENT_RE = Regex(
        "(^|[^a-z])(current|old|actual|anterior|existing)([^a-z]|$)|currentpass|oldpass|current_pass|old_pass|currentpwd|oldpwd",
    )

    /** Classifies ONE field from explicit role signals, or null when there are none.
     *  Precedence is fixed:
     *  1. autofill hints and `autocomplete` tokens for the current password;
     *  2. autofill hints and `autocomplete` tokens for a new password (a confirm word
     *     in the field's text turns it into a confirmation);
     *  3. role text on the field's own attributes (confirm wins, then new, then current). */
    fun explicitPasswordRole(field: PasswordFieldSignals): PasswordRole? {
        val hints = field.autofillHints.map { it.lowercase().replace("_", "").replace("-", "") }
        val attrs = field.htmlAttributes.mapKeys { it.key.lowercase() }.mapValues { it.value.lowercase() }
        val autocomplete = attrs["autocomplete"].orEmpty().split(' ').filter { it.isNotEmpty() }
        if ("currentpassword" in hints) return PasswordRole.CURRENT
        if (autocomplete.contains("current-password")) return PasswordRole.CURRENT
        val text = listOfNotNull(
            field.idEntry, field.hint, attrs["name"], attrs["id"], attrs["placeholder"], attrs["aria-label"],
        ).joinToString(" ").lowercase()
        val confirm = CONFIRM_RE.containsMatchIn(text)
        if ("newpassword" in hints) return if (confirm) PasswordRole.CONFIRM else PasswordRole.NEW
        if (autocomplete.contains("new-password")) return if (confirm) PasswordRole.CONFIRM else PasswordRole.NEW
        return when {
            confirm -> PasswordRole.CONFIRM
            NEW_RE.containsMatchIn(text) -> PasswordRole.NEW
            CURRENT_RE.containsMatchIn(text) -> PasswordRole.CURRENT
            else -> null
        }
    }

    /**
     * Derives one [PasswordRole] per password field.
     *
     * Explicit field signals ([explicitPasswordRole]) always win. For unsignaled
     * fields:
     * - one field -> NEW when there are no saved logins for the origin and the form
     *   text reads as signup (or the page text does without reading as login),
     *   otherwise UNKNOWN;
     * - two fields -> NEW, CONFIRM;
     * - three-plus -> CURRENT, NEW, CONFIRM.
     */
    fun passwordRoles(
        fields: List<PasswordFieldSignals>,
        formText: String = "",
        pageText: String = "",
        savedLoginsForOrigin: Int? = null,
    ): List<PasswordRole> {
        val explicit = fields.map { explicitPasswordRole(it) }
        val n = fields.size
        if (n == 0) return emptyList()
        if (n == 1) {
            val explicitRole = explicit[0]
            if (explicitRole != null) return listOf(explicitRole)

            val noSavedLogins = savedLoginsForOrigin == null || savedLoginsForOrigin == 0
            val signup = looksLikeSignup(formText) ||
                (looksLikeSignup(pageText) && !looksLikeLogin(pageText))
            return listOf(if (noSavedLogins && signup) PasswordRole.NEW else PasswordRole.UNKNOWN)
        }
        return explicit.mapIndexed { i, role ->
            role ?: when {
                n == 2 -> if (i == 0) PasswordRole.NEW else PasswordRole.CONFIRM
                i == 0 -> PasswordRole.CURRENT
                i == 1 -> PasswordRole.NEW
                else -> PasswordRole.CONFIRM
            }
        }
    }

    /** First field index whose role satisfies [predicate] and whose field is non-empty. */
    private fun firstPasswordIndex(
        roles: List<PasswordRole>,
        nonEmpty: List<Boolean>,
        predicate: (PasswordRole) -> Boolean,
    ): Int? = roles.indices.firstOrNull {
        predicate(roles[it]) && it in nonEmpty.indices && nonEmpty[it]
    }

    /**
     * Which single field a save should store, given per-field [PasswordRole]s and
     * position-aligned non-empty flags: the first non-empty NEW field, else the first
     * non-empty CONFIRM field, else the first non-empty field.
     */
    fun savePasswordIndex(roles: List<PasswordRole>, nonEmpty: List<Boolean>): Int? =
        firstPasswordIndex(roles, nonEmpty) { it == PasswordRole.NEW }
            ?: firstPasswordIndex(roles, nonEmpty) { it == PasswordRole.CONFIRM }
            ?: firstPasswordIndex(roles, nonEmpty) { true }

    data class SavePlan(
        val requiredPasswords: List<Int>,
        val optionalPasswords: List<Int>,
        val includeUsernames: Boolean,
        val delaySave: Boolean,
    )

    /**
     * Pure save classification. A single password field is required; with several
     * password fields all of them are optional. A username-only step (on an SDK that
     * supports it) delays the save so a later step can supply the password.
     */
    fun planSave(usernameFields: Int, passwordFields: Int, sdkInt: Int): SavePlan? = when {
        passwordFields != 0 && passwordFields != 1 -> SavePlan(
            requiredPasswords = emptyList(),
            optionalPasswords = (0 until passwordFields).toList(),
            includeUsernames = usernameFields > 0,
            delaySave = false,
        )
        passwordFields == 1 -> SavePlan(
            requiredPasswords = listOf(0),
            optionalPasswords = emptyList(),
            includeUsernames = usernameFields > 0,
            delaySave = false,
        )
        usernameFields > 0 && sdkInt >= DELAY_SAVE_MIN_SDK -> SavePlan(
            requiredPasswords = emptyList(),
            optionalPasswords = emptyList(),
            includeUsernames = true,
            delaySave = true,
        )
        else -> null
    }

    const val DELAY_SAVE_MIN_SDK = 29

    /** One captured save step: its origin and the username/password values it carried. */
    class SaveStep(
        val packageName: String,
        val webDomain: String?,
        val username: CharSequence?,
        val password: CharSequence?,
    )

    private fun sameOrigin(first: SaveStep, second: SaveStep): Boolean =
        first.packageName == second.packageName &&
            first.webDomain?.lowercase()?.removeSuffix(".") ==
            second.webDomain?.lowercase()?.removeSuffix(".")

    /** Username of the latest step in [steps] that shares [target]'s origin and has a
     *  non-empty username, or null. */
    fun carriedUsername(steps: List<SaveStep>, target: SaveStep): CharSequence? =
        steps.asReversed()
            .firstOrNull { sameOrigin(it, target) && !it.username.isNullOrEmpty() }
            ?.username

    /** Result of [pickSaveCapture]: the step index holding the password, the username
     *  found for it, and the password. */
    class SaveCapture(val step: Int, val username: CharSequence?, val password: CharSequence)

    /** Picks the last step with a non-empty password. Its username comes from that
     *  step, else from the nearest same-origin step, else from [carried] when it shares
     *  the origin. */
    fun pickSaveCapture(steps: List<SaveStep>, carried: SaveStep? = null): SaveCapture? {
        val passwordIndex = steps.indices.lastOrNull { !steps[it].password.isNullOrEmpty() }
            ?: return null
        val target = steps[passwordIndex]
        val nearestFirst = (passwordIndex - 1 downTo 0).map(steps::get) +
            (passwordIndex + 1 until steps.size).map(steps::get)
        val username = target.username.takeIf { !it.isNullOrEmpty() }
            ?: nearestFirst.firstOrNull { sameOrigin(it, target) && !it.username.isNullOrEmpty() }?.username
            ?: carried?.takeIf { sameOrigin(it, target) }?.username?.takeIf { it.isNotEmpty() }
        return SaveCapture(passwordIndex, username, target.password!!)
    }

    /**
     * Event key describing how a new-password field is handled: null when there is no
     * new password, otherwise whether the feature is off, the origin is untrusted, or a
     * password is suggested.
     */
    fun newPasswordReason(hasNewPassword: Boolean, featureEnabled: Boolean, respond: Boolean): String? =
        when {
            !hasNewPassword -> null
            !featureEnabled -> AutofillDiagnostics.NEW_PASSWORD_FLAG_OFF
            !respond -> AutofillDiagnostics.NEW_PASSWORD_UNTRUSTED_ORIGIN
            else -> AutofillDiagnostics.SUGGESTED_NEW_PASSWORD
        }

    /** Minimal parsed-field summary the role classifier consumes. */
    class PasswordFieldSignals(
        val autofillHints: List<String> = emptyList(),
        val htmlAttributes: Map<String, String> = emptyMap(),
        val idEntry: String? = null,
        val hint: String? = null,
    )
}
