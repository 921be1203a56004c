package mx.sollevo.tecolote.passkey

import expo.modules.kotlin.ModuleRegistry
import expo.modules.kotlin.Promise
import java.util.Base64
import mx.sollevo.tecolote.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.device.CredentialProviderStandIn

@RunWith(RobolectricTestRunner::class)
class TecolotePasskeyModuleTest {
    private val modules = ModuleRegistry(RuntimeEnvironment.getApplication())
    /**
     * The request carries no challenge, so the module must supply one.
     */
    private val registration = """{"rp": {"id": "example.com", "name": "Example"},
        "user": {"id": "dXNlcg", "name": "ana", "displayName": "Ana"}, "pubKeyCredParams": [{"type": "public-key", "alg": -7}]}"""

    /** The promise of [function], once the Credential Manager's callback has run. */
    private fun js(function: String, vararg args: Any?): Promise {
        val promise = modules.call("TecolotePasskey", function, *args) as Promise
        ShadowLooper.idleMainLooper()
        return promise
    }

    /**
     * Decodes the base64url clientDataJSON of a credential response into JSON.
     */
    private fun clientData(response: String) = JSONObject(String(Base64.getUrlDecoder().decode(
        JSONObject(response).getJSONObject("response").getString("clientDataJSON"))))

    @Test
    fun createsAPasskeyWithANewChallengeAndSignsInWithIt() {
        assertEquals(true, modules.call("TecolotePasskey", "isSupported"))
        assertEquals(35, modules.call("TecolotePasskey", "apiLevel"))
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            val created = js("create", registration).value as String
            // 43 characters is the unpadded base64url length of 32 bytes (32 × 4 / 3, rounded up).
            assertEquals(43, clientData(created).getString("challenge").length)
            assertEquals("https://example.com", clientData(created).getString("origin"))

            // A sign-in request that brings its own challenge gets the created credential back,
            // with that challenge echoed in the client data.
            val signedIn = js("get", """{"rpId": "example.com", "challenge": "Y2hhbGxlbmdl"}""").value as String
            assertEquals(JSONObject(created).getString("id"), JSONObject(signedIn).getString("id"))
            assertEquals("Y2hhbGxlbmdl", clientData(signedIn).getString("challenge"))
        }
    }

    @Test
    fun failuresRejectWithTheModulesCodes() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            CredentialProviderStandIn.cancelNextRequest()
            assertEquals("CANCELLED", js("create", registration).code)
            assertEquals("NO_CREDENTIAL", js("get", """{"rpId": "nowhere.example"}""").code)
            assertEquals("INVALID_REQUEST", js("create", "{not json").code)
        }
        // Outside the activity's lifetime there is nothing to show the sheet on.
        assertEquals("NO_ACTIVITY", js("get", "{}").code)
    }
}
