/*
 * Tests the TecoloteAutofill module's JS functions apart from drafts. They cover availability and
 * the settings intent, the feature switch and what turning it off clears, and the session index
 * and its expiry. They also cover app identity lookup and asset-link verification. Android state
 * is set on Robolectric shadows first, then each function is called by name through the host's
 * module registry.
 */
package mx.sollevo.tecolote.autofill

import android.content.ComponentName
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.autofill.AutofillManager
import expo.modules.kotlin.Promise
import mx.sollevo.tecolote.MainActivity
import mx.sollevo.tecolote.autofill.AutofillHost.LOGIN_APP
import mx.sollevo.tecolote.autofill.AutofillHost.app
import mx.sollevo.tecolote.autofill.AutofillHost.install
import mx.sollevo.tecolote.autofill.AutofillHost.item
import mx.sollevo.tecolote.autofill.AutofillHost.now
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TecoloteAutofillModuleTest {
    private val modules = AutofillHost.modules()

    private fun js(function: String, vararg args: Any?) = modules.call("TecoloteAutofill", function, *args)

    @Test
    fun availabilityComesFromAutofillManagerAndOpenSettingsAsksForThisPackage() {
        // The shadow reports autofill as unsupported until told otherwise.
        assertEquals(false, js("isSupported"))
        shadowOf(app.getSystemService(AutofillManager::class.java)).setAutofillSupported(true)
        assertEquals(true, js("isSupported"))
        assertEquals(false, js("isEnabled"))
        js("disableService")

        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            assertEquals(true, js("openSettings"))
            val intent = shadowOf(controller.get()).nextStartedActivity
            assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, intent.action)
            assertEquals("package:${app.packageName}", intent.dataString)
        }
        // With the activity closed and unresolvable intents made to fail, openSettings answers
        // false.
        shadowOf(app).checkActivities(true)
        assertEquals(false, js("openSettings"))
    }

    @Test
    fun theFeatureSwitchPersistsTogglesTheServiceAndOffDropsTheSession() {
        val service = ComponentName(app, TecoloteAutofillService::class.java)
        // Off until switched on.
        assertEquals(false, js("isFeatureEnabled"))
        js("setFeatureEnabled", true)
        assertEquals(true, js("isFeatureEnabled"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(service))

        // The expiry is in milliseconds as a Double, one minute ahead.
        js("setSessionIndex", listOf(item("a", "Shop", "ana")), (now() + 60_000).toDouble())
        // A pending save request holding a captured password. Turning the feature off must drop it
        // and clear that password.
        val request = PendingRequest("r1", PendingRequest.Kind.SAVE, AutofillRules.Origin.App(LOGIN_APP, "C"),
            emptyList(), emptyList(), null, "ana", "pw")
        PendingRequests.put(request)

        js("setFeatureEnabled", false)
        assertEquals(false, js("isFeatureEnabled"))
        // Off disables the service component, empties the session index and removes the pending
        // request.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(service))
        assertEquals(0, js("sessionIndexCount"))
        assertNull(js("getPendingRequest", "r1", true))
        assertNull(request.capturedPassword)
    }

    @Test
    fun theSessionIndexKeepsWellFormedItemsUntilItsExpiry() {
        // One malformed item lacks an itemId and the other has a numeric vaultId. Neither is
        // counted, so only the two good items remain.
        val malformed = listOf(mapOf("vaultId" to "v1"), mapOf("itemId" to "i", "vaultId" to 7.0))
        js("setSessionIndex", listOf(item("a", "Shop", "ana"), item("b", "Bank", "bo")) + malformed,
            (now() + 60_000).toDouble())
        assertEquals(2, js("sessionIndexCount"))
        js("clearSessionIndex")
        assertEquals(0, js("sessionIndexCount"))

        // An expiry already in the past keeps nothing.
        js("setSessionIndex", listOf(item("a", "Shop", "ana")), (now() - 1).toDouble())
        assertEquals(0, js("sessionIndexCount"))
    }

    @Test
    fun appIdentityNamesAnInstalledPackageOnly() {
        // install returns the certificate fingerprint that getAppIdentity reports back.
        val cert = install(LOGIN_APP, label = "Shop")
        assertEquals(mapOf("packageName" to LOGIN_APP, "certSha256" to cert, "appLabel" to "Shop"), js("getAppIdentity", LOGIN_APP))
        assertNull(js("getAppIdentity", "com.example.unknown"))
    }

    @Test
    fun verifyAssetLinksKeepsTheDomainsWhoseStatementsGrantLoginToThisApp() {
        // A fingerprint made from 32 fixed bytes, used both in the statements and as the app's own
        // certificate.
        val cert = AutofillRules.fingerprintOf(ByteArray(32) { it.toByte() })
        // A statement list granting the login relation to pkg signed with cert.
        fun statements(pkg: String) = """[{"relation": ["${AutofillRules.LOGIN_CREDS_RELATION}"],
            "target": {"namespace": "android_app", "package_name": "$pkg", "sha256_cert_fingerprints": ["$cert"]}}]"""
        // Cached statements: granting.com grants this app, other.com grants another package, and
        // broken.com holds text that is not JSON.
        val cached = """{"granting.com": ${statements(app.packageName)}, "other.com": ${statements(LOGIN_APP)},
            "broken.com": "not json"}"""
        val fetched = java.util.concurrent.ConcurrentLinkedQueue<String>()
        // The fetcher records every domain asked for, and only fetched.com answers.
        AssetLinksVerifier.fetcher = { domain -> fetched += domain; if (domain == "fetched.com") statements(app.packageName) else null }
        try {
            val domains = listOf("granting.com", "other.com", "broken.com", "fetched.com", "missing.com", "bad host")
            // The fingerprints are passed as a comma-separated string with a trailing comma.
            val promise = js("verifyAssetLinks", "$cert,", cached, domains) as Promise
            // Only domains whose statements name this package and fingerprint are kept, whether
            // cached or fetched.
            assertEquals(listOf("granting.com", "fetched.com"), promise.value)
            // Cached domains are not fetched, even broken.com, and "bad host" is never fetched.
            // Only uncached, valid domains go to the fetcher.
            assertEquals(setOf("fetched.com", "missing.com"), fetched.toSet())
        } finally {
            // The fetcher is shared static state, so it is reset even when an assertion fails.
            AssetLinksVerifier.fetcher = { null }
        }
        // A fingerprint that cannot be read yields no domains, even for one that grants this app.
        assertFalse((js("verifyAssetLinks", "not a fingerprint", cached, listOf("granting.com")) as Promise).value
            .let { it as List<*> }.isNotEmpty())
    }
}
