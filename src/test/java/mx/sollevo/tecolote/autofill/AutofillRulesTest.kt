/*
 * Checks the pure decisions in AutofillRules. These cover fingerprint and signer normalisation,
 * how app and browser origins resolve, asset-link checks, how fields and password roles are
 * classified, and the fill and save plans. Each test passes hand-built inputs and asserts an exact
 * value or reason string. A change in reason text, ordering or precedence therefore fails here.
 */
package mx.sollevo.tecolote.autofill

import android.text.InputType
import mx.sollevo.tecolote.autofill.AutofillRules.FieldKind
import mx.sollevo.tecolote.autofill.AutofillRules.Origin
import mx.sollevo.tecolote.autofill.AutofillRules.PasswordFieldSignals
import mx.sollevo.tecolote.autofill.AutofillRules.PasswordRole.CONFIRM
import mx.sollevo.tecolote.autofill.AutofillRules.PasswordRole.CURRENT
import mx.sollevo.tecolote.autofill.AutofillRules.PasswordRole.NEW
import mx.sollevo.tecolote.autofill.AutofillRules.PasswordRole.UNKNOWN
import mx.sollevo.tecolote.autofill.AutofillRules.SaveStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AutofillRulesTest {
    /**
     * Two 32-byte fingerprints are used throughout, each as raw hex without colons and in the
     * upper-case colon-separated form that normalisation produces.
     */
    private val a = "ab".repeat(32)
    private val canonicalA = "AB:".repeat(31) + "AB"
    private val b = "0C".repeat(32)
    private val canonicalB = "0C:".repeat(31) + "0C"

    @Test
    fun fingerprintsNormalizeToColonPairsAndSignerIdentitiesNeedEverySigner() {
        // Surrounding spaces are trimmed and case is raised. drop(2) leaves 31 bytes, which is
        // rejected. A non-hex pair is rejected as well.
        assertEquals(canonicalA, AutofillRules.normalizeFingerprint(" $a "))
        assertEquals(canonicalA, AutofillRules.normalizeFingerprint(canonicalA.lowercase()))
        assertNull(AutofillRules.normalizeFingerprint(a.drop(2)))
        assertNull(AutofillRules.normalizeFingerprint("zz" + a.drop(2)))
        // Thirty-two bytes of 12 render as 0C pairs joined by colons.
        assertEquals(canonicalB, AutofillRules.fingerprintOf(ByteArray(32) { 12 }))

        // The identity joins the normalised signers with ";" in sorted order, so 0C comes before
        // AB whatever the input order. A single invalid signer, or no signers at all, gives null.
        assertEquals("$canonicalB;$canonicalA", AutofillRules.signerIdentity(listOf(canonicalA, b)))
        assertNull(AutofillRules.signerIdentity(listOf(a, "not a fingerprint")))
        assertNull(AutofillRules.signerIdentity(emptyList()))
        // Fields on an allowlist line are split on whitespace. Invalid fingerprints such as "bad"
        // are dropped and blank lines are skipped. A browser listed with no fingerprint maps to an
        // empty set.
        assertEquals(mapOf("com.android.chrome" to setOf(canonicalA), "org.mozilla.firefox" to emptySet<String>()),
            AutofillRules.parseBrowserAllowlist(listOf("com.android.chrome\t$a  bad", "", "org.mozilla.firefox")))
    }

    @Test
    fun originsResolveAppsBySignerAndBrowsersByAnHttpsHost() {
        // chrome is allowed with no pinned certificate; org.pinned is allowed only when signed by
        // A.
        val browsers = mapOf("com.android.chrome" to emptySet<String>(), "org.pinned" to setOf(canonicalA))
        fun resolve(pkg: String, domain: String?, scheme: String? = "https", signers: List<String> = listOf(a)) =
            AutofillRules.resolveOriginDetailed(pkg, signers, domain, scheme, browsers)

        // A package that is not a browser resolves to an App origin by its signer, and any web
        // domain is ignored.
        assertEquals(Origin.App("com.example.shop", canonicalA), resolve("com.example.shop", "ignored.com").origin)
        assertEquals("no_signer", resolve("com.example.shop", null, signers = emptyList()).rejectReason)
        // A browser page's host is lower-cased and its trailing dot is dropped.
        assertEquals(Origin.Web("login.example.com", "com.android.chrome"), resolve("com.android.chrome", "Login.Example.com.").origin)
        // With no web domain, a browser is treated like any other app.
        assertEquals(Origin.App("com.android.chrome", canonicalA), resolve("com.android.chrome", null).origin)
        assertEquals("browser_not_https", resolve("com.android.chrome", "example.com", "http").rejectReason)
        // An IP address and a host containing a space are both rejected as bad hosts.
        assertEquals("browser_bad_host", resolve("com.android.chrome", "10.0.0.1").rejectReason)
        assertEquals("browser_bad_host", resolve("com.android.chrome", "exa mple.com").rejectReason)
        // A pinned browser that also carries signer B no longer matches the pinned set {A}.
        assertEquals("browser_cert_mismatch", resolve("org.pinned", "example.com", signers = listOf(a, b)).rejectReason)
        assertEquals(Origin.Web("example.com", "org.pinned"), resolve("org.pinned", "example.com").origin)
    }

    @Test
    fun candidateDomainsComeFromTheDistinctiveSegmentsOfThePackage() {
        val domains = listOf("shop.com", "Example.org", "com.evil", "app.io", "other.com", "example.org", "bad host")
        // From com.example.shop.app the shop and example segments yield shop.com and example.org.
        // The duplicate example.org in another case appears once. com.evil, app.io and the
        // malformed "bad host" are left out.
        assertEquals(listOf("shop.com", "example.org"), AutofillRules.candidateDomainsForPackage("com.example.shop.app", domains))
        // max caps the result after the first candidate.
        assertEquals(listOf("shop.com"), AutofillRules.candidateDomainsForPackage("com.example.shop", domains, max = 1))
    }

    @Test
    fun assetLinksGrantLoginOnlyWithTheRelationPackageAndEveryCertificate() {
        // The statement lists A in canonical form and B in lower case, so matching must normalise
        // both sides.
        fun statement(relation: String = AutofillRules.LOGIN_CREDS_RELATION, pkg: String = "mx.app") =
            """[{"relation": ["$relation"], "target": {"namespace": "android_app", "package_name": "$pkg",
                "sha256_cert_fingerprints": ["$canonicalA", "${b.lowercase()}"]}}]"""
        assertTrue(AutofillRules.assetLinksGrantLogin(statement(), "mx.app", "$canonicalA;$canonicalB"))
        // A comma-separated identity holding only A is granted because A is listed. Adding a
        // signer that the statement does not list refuses the grant.
        assertTrue(AutofillRules.assetLinksGrantLogin(statement(), "mx.app", "$a,"))
        assertFalse(AutofillRules.assetLinksGrantLogin(statement(), "mx.app", "$a,${"11".repeat(32)}"))
        // A different relation, a different package name, or JSON that does not parse each refuse
        // the grant.
        assertFalse(AutofillRules.assetLinksGrantLogin(statement(relation = "delegate_permission/common.handle_all_urls"), "mx.app", a))
        assertFalse(AutofillRules.assetLinksGrantLogin(statement(pkg = "mx.other"), "mx.app", a))
        assertFalse(AutofillRules.assetLinksGrantLogin("{", "mx.app", a))
    }

    @Test
    fun fieldsAreClassifiedByHintsThenInputTypeThenHtmlThenWords() {
        fun kind(hints: List<String> = emptyList(), type: Int = InputType.TYPE_CLASS_TEXT, html: Map<String, String> = emptyMap(),
                 id: String? = null) = AutofillRules.classifyField(hints, type, html, id, null)
        val text = InputType.TYPE_CLASS_TEXT

        // Autofill hints decide first. An email hint beats a password input type, and OTP or card
        // hints give NONE even when the id says password.
        assertEquals(FieldKind.PASSWORD, kind(listOf("current_password")))
        assertEquals(FieldKind.USERNAME, kind(listOf("emailAddress"), text or InputType.TYPE_TEXT_VARIATION_PASSWORD))
        assertEquals(FieldKind.NONE, kind(listOf("smsOTPCode"), id = "password"))
        assertEquals(FieldKind.NONE, kind(listOf("2faAppOTPCode")))
        assertEquals(FieldKind.NONE, kind(listOf("creditCardNumber")))
        // With no hints, a web-password input type beats an id of "user".
        assertEquals(FieldKind.PASSWORD, kind(type = text or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, id = "user"))
        assertEquals(FieldKind.USERNAME, kind(type = text or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS))
        // An autocomplete value for a card number or one-time code wins over type=password. A
        // hidden input is NONE even when named password.
        assertEquals(FieldKind.NONE, kind(html = mapOf("autocomplete" to "cc-number", "type" to "password")))
        assertEquals(FieldKind.NONE, kind(html = mapOf("autocomplete" to "one-time-code")))
        assertEquals(FieldKind.NONE, kind(html = mapOf("type" to "hidden", "name" to "password")))
        // HTML attribute names and values compare without regard to case.
        assertEquals(FieldKind.PASSWORD, kind(html = mapOf("Type" to "PASSWORD")))
        assertEquals(FieldKind.USERNAME, kind(html = mapOf("autocomplete" to "username")))
        assertEquals(FieldKind.PASSWORD, kind(html = mapOf("id" to "login-pwd")))
        // Words in ids come last. correo and login-pwd count. An id combining otp with password,
        // or search with user, does not.
        assertEquals(FieldKind.USERNAME, kind(id = "correo"))
        assertEquals(FieldKind.NONE, kind(html = mapOf("id" to "otp-password")))
        assertEquals(FieldKind.NONE, kind(id = "buscar_usuario"))
        assertEquals(FieldKind.NONE, kind(id = "comment"))
    }

    @Test
    fun passwordRolesFollowExplicitSignalsThenTheFormsConvention() {
        fun field(hint: String? = null, autocomplete: String? = null, id: String? = null) = PasswordFieldSignals(
            listOfNotNull(hint), listOfNotNull(autocomplete?.let { "autocomplete" to it }).toMap(), id)

        // With no signals, three fields read as current, new and confirm, and two read as new and
        // confirm.
        assertEquals(listOf(CURRENT, NEW, CONFIRM), AutofillRules.passwordRoles(List(3) { field() }))
        assertEquals(listOf(NEW, CONFIRM), AutofillRules.passwordRoles(List(2) { field() }))
        // An autocomplete token after a section prefix marks CURRENT. The test expects CONFIRM for
        // a field whose hint says new_password but whose id says confirm.
        assertEquals(listOf(CURRENT, CONFIRM), AutofillRules.passwordRoles(
            listOf(field(autocomplete = "section-x current-password"), field(hint = "new_password", id = "confirm_pwd"))))
        // Spanish and English words in ids set roles explicitly, so the order of the fields does
        // not matter.
        assertEquals(listOf(NEW, CURRENT), AutofillRules.passwordRoles(listOf(field(id = "nueva_clave"), field(id = "old_pass"))))
        assertEquals(listOf(CONFIRM), AutofillRules.passwordRoles(listOf(field(id = "password2"))))

        val single = listOf(field())
        // A lone password field becomes NEW when the form or page text reads as sign-up only.
        assertEquals(listOf(NEW), AutofillRules.passwordRoles(single, formText = "Crear cuenta"))
        assertEquals(listOf(NEW), AutofillRules.passwordRoles(single, pageText = "Sign up free"))
        // Text offering both sign-up and log-in, or two saved logins for the origin, leaves the
        // role UNKNOWN.
        assertEquals(listOf(UNKNOWN), AutofillRules.passwordRoles(single, pageText = "Sign up or log in"))
        assertEquals(listOf(UNKNOWN), AutofillRules.passwordRoles(single, formText = "register", savedLoginsForOrigin = 2))
        // The NEW field is saved when it is filled. If it is empty the CONFIRM field is saved
        // instead. Without a NEW role the first field is saved.
        assertEquals(1, AutofillRules.savePasswordIndex(listOf(CURRENT, NEW, CONFIRM), listOf(true, true, true)))
        assertEquals(2, AutofillRules.savePasswordIndex(listOf(CURRENT, NEW, CONFIRM), listOf(true, false, true)))
        assertEquals(0, AutofillRules.savePasswordIndex(listOf(CURRENT, UNKNOWN), listOf(true, true)))
    }

    @Test
    fun fillPlansAnswerInTheirOrderOfPrecedence() {
        // Each case turns one check off, and also fails the next one, to show which reason wins.
        fun reason(enabled: Boolean = true, structure: Boolean = true, users: Int = 1, own: Boolean = false,
                   rejected: String? = null, unlocked: Boolean = true, matches: Int = 3) =
            AutofillRules.planFill(enabled, structure, users, 0, own, rejected, unlocked, matches).reason
        assertEquals("feature_disabled", reason(enabled = false, structure = false))
        assertEquals("no_structure", reason(structure = false, users = 0))
        assertEquals("empty_fields", reason(users = 0, own = true))
        assertEquals("own_package", reason(own = true, rejected = "no_signer"))
        assertEquals("origin_rejected:no_signer", reason(rejected = "no_signer", unlocked = false))
        assertEquals("locked_offer_unlock", reason(unlocked = false))
        assertEquals("no_matches", reason(matches = 0))
        assertEquals("matches(3)", reason())
        // A locked index with no matches gives a plan that offers only the unlock row.
        assertTrue(AutofillRules.planFill(true, true, 1, 0, false, null, false, 0).unlockOnly)

        // The result is null when the first argument is false. Otherwise the reason names the
        // check that failed.
        assertNull(AutofillRules.newPasswordReason(false, true, true))
        assertEquals("new_password_flag_off", AutofillRules.newPasswordReason(true, false, true))
        assertEquals("new_password_untrusted_origin", AutofillRules.newPasswordReason(true, true, false))
    }

    @Test
    fun savesPlanTheirFieldsAndPickTheLastPasswordWithItsNearestUsername() {
        // One username and one password make the password required. Two passwords with no username
        // are only optional.
        assertEquals(listOf(0), AutofillRules.planSave(1, 1, 35)!!.requiredPasswords)
        assertEquals(listOf(0, 1), AutofillRules.planSave(0, 2, 35)!!.optionalPasswords)
        // With no password field, a plan exists at 29, where it delays the save, but not at 28.
        // With no fields at all there is no plan.
        assertTrue(AutofillRules.planSave(1, 0, 29)!!.delaySave)
        assertNull(AutofillRules.planSave(1, 0, 28))
        assertNull(AutofillRules.planSave(0, 0, 35))

        // Shop.com. with a trailing dot matches shop.com, so this username belongs to the
        // password's site.
        val user = SaveStep("com.shop", "Shop.com.", "ana", null)
        val other = SaveStep("com.shop", "other.com", "eve", null)
        val password = SaveStep("com.shop", "shop.com", null, "s3cret")
        // The last step has an empty password, so the step-2 password is taken. Its nearest
        // username from the same site is ana, not eve from other.com.
        val capture = AutofillRules.pickSaveCapture(listOf(user, other, password, SaveStep("com.shop", "shop.com", "bo", "")))!!
        assertEquals(2, capture.step)
        assertEquals("ana", capture.username)
        assertEquals("s3cret", capture.password)
        // A carried username is used only when its site matches the password's site.
        assertEquals("ana", AutofillRules.pickSaveCapture(listOf(password), carried = user)!!.username)
        assertNull(AutofillRules.pickSaveCapture(listOf(password), carried = other)!!.username)
        // A username with no password gives no capture.
        assertNull(AutofillRules.pickSaveCapture(listOf(user)))
        // The carried username comes from the most recent earlier step whose site matches the step
        // given.
        assertEquals("eve", AutofillRules.carriedUsername(listOf(user, other), SaveStep("com.shop", "other.com", null, null)))
    }
}
