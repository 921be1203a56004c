/*
 * Stand-in for the device's credential provider. On SDK 34 and later androidx Credential Manager
 * hands passkey requests to the framework CredentialManager, whose system service does not run
 * under Robolectric; this shadow (named in src/test/resources/robolectric.properties) answers them
 * from the request it gets. create remembers a new credential id for the request's relying party
 * and returns a registration response carrying the request's challenge and relying party; get
 * returns an authentication response with the new challenge for the newest remembered credential
 * of that relying party (among those the request allows), or no-credential. The caller can have
 * the user cancel the next request.
 */
package stubs.device

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class CredentialProviderStandIn {
    @Implementation
    fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        if (userCancels()) {
            return executor.execute { callback.onError(CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "Cancelled")) }
        }
        val options = JSONObject(request.credentialData.getString(REQUEST_JSON)!!)
        val rpId = options.getJSONObject("rp").getString("id")
        val id = b64url(ByteArray(16).also(SecureRandom()::nextBytes))
        credentials.getOrPut(rpId) { mutableListOf() } += id
        val json = response(id, "webauthn.create", options.getString("challenge"), rpId)
        executor.execute { callback.onResult(CreateCredentialResponse(Bundle().apply { putString(REGISTRATION_JSON, json) })) }
    }

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        if (userCancels()) {
            return executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Cancelled")) }
        }
        val options = JSONObject(request.credentialOptions.first().credentialRetrievalData.getString(REQUEST_JSON)!!)
        val rpId = options.getString("rpId")
        val allowed = options.optJSONArray("allowCredentials")?.let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("id") } }
        val id = credentials[rpId].orEmpty().lastOrNull { allowed == null || it in allowed }
            ?: return executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey for $rpId")) }
        val json = response(id, "webauthn.get", options.getString("challenge"), rpId)
        val credential = Credential(PUBLIC_KEY_CREDENTIAL, Bundle().apply { putString(AUTHENTICATION_JSON, json) })
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    companion object {
        private const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
        private const val REGISTRATION_JSON = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"
        private const val AUTHENTICATION_JSON = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"
        private const val PUBLIC_KEY_CREDENTIAL = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"

        /** Credential ids by relying party, oldest first. */
        private val credentials = mutableMapOf<String, MutableList<String>>()
        private var cancelNext = false

        /** The user cancels the next request. */
        @JvmStatic
        fun cancelNextRequest() {
            cancelNext = true
        }

        private fun userCancels() = cancelNext.also { cancelNext = false }

        private fun b64url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        private fun response(id: String, type: String, challenge: String, rpId: String): String {
            val clientData = JSONObject().put("type", type).put("challenge", challenge).put("origin", "https://$rpId")
            return JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
                .put("response", JSONObject().put("clientDataJSON", b64url(clientData.toString().toByteArray())))
                .toString()
        }
    }
}
