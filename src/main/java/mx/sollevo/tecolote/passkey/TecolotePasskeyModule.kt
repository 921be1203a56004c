/*
 * Exposes passkey registration and sign-in to JavaScript as the Expo module TecolotePasskey,
 * backed by the Android Credential Manager. Each async call takes a WebAuthn request as a JSON
 * string. If that JSON has no challenge, a random one is added before the matching Credential
 * Manager request is built and run against the foreground activity. A callback on the activity's
 * main executor settles the promise: it resolves with the response JSON or rejects with a short
 * string code, which createCode or getCode chooses, both passing DOM exceptions through domCode.
 */
package mx.sollevo.tecolote.passkey

import android.os.Build
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.domerrors.AbortError
import androidx.credentials.exceptions.domerrors.DomError
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.domerrors.NotAllowedError
import androidx.credentials.exceptions.domerrors.NotSupportedError
import androidx.credentials.exceptions.domerrors.SecurityError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.SecureRandom
import org.json.JSONObject

class TecolotePasskeyModule : Module() {

  /**
   * Used only by withChallenge, and shared by every call it makes.
   */
  private val random = SecureRandom()

  override fun definition() = ModuleDefinition {
    Name("TecolotePasskey")

    // isSupported reports true on every device, while apiLevel hands the raw SDK_INT to the
    // JavaScript side.
    Function("isSupported") { true }
    Function("apiLevel") { Build.VERSION.SDK_INT }

    // Credential Manager needs an activity to show its UI, so with none in the foreground the
    // promise is rejected with NO_ACTIVITY before any request is built.
    AsyncFunction("create") { requestJson: String, promise: Promise ->
      val activity = appContext.currentActivity
        ?: return@AsyncFunction promise.reject("NO_ACTIVITY", "No foreground activity", null)

      // Malformed JSON, or a request the constructor refuses, ends here as INVALID_REQUEST with
      // the original exception attached.
      val request = try {
        CreatePublicKeyCredentialRequest(withChallenge(requestJson))
      } catch (e: Exception) {
        return@AsyncFunction promise.reject("INVALID_REQUEST", e.message ?: "Invalid request", e)
      }

      // A fresh manager is created from the activity on every call, and nothing is cached between
      // calls.
      val manager = CredentialManager.create(activity)
      // The CancellationSignal is never stored, so JavaScript has no handle to cancel a pending
      // request.
      manager.createCredentialAsync(
        activity,
        request,
        CancellationSignal(),
        activity.mainExecutor,
        object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
          override fun onResult(result: CreateCredentialResponse) {
            // Any other response type rejects with UNKNOWN, so the promise is settled on every
            // path.
            if (result is CreatePublicKeyCredentialResponse) {
              promise.resolve(result.registrationResponseJson)
            } else {
              promise.reject("UNKNOWN", "Unexpected credential type", null)
            }
          }
          override fun onError(e: CreateCredentialException) {
            // The message falls back to the exception's type string when errorMessage is null, and
            // no cause is attached.
            promise.reject(createCode(e), e.errorMessage?.toString() ?: e.type, null)
          }
        }
      )
    }

    AsyncFunction("get") { requestJson: String, promise: Promise ->
      val activity = appContext.currentActivity
        ?: return@AsyncFunction promise.reject("NO_ACTIVITY", "No foreground activity", null)

      val request = try {
        // The request carries a single public-key option, so no password or other credential kinds
        // are offered.
        GetCredentialRequest(listOf(GetPublicKeyCredentialOption(withChallenge(requestJson))))
      } catch (e: Exception) {
        return@AsyncFunction promise.reject("INVALID_REQUEST", e.message ?: "Invalid request", e)
      }

      val manager = CredentialManager.create(activity)
      manager.getCredentialAsync(
        activity,
        request,
        CancellationSignal(),
        activity.mainExecutor,
        object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
          override fun onResult(result: GetCredentialResponse) {
            val credential = result.credential
            if (credential is PublicKeyCredential) {
              promise.resolve(credential.authenticationResponseJson)
            } else {
              promise.reject("UNKNOWN", "Unexpected credential type", null)
            }
          }
          override fun onError(e: GetCredentialException) {
            promise.reject(getCode(e), e.errorMessage?.toString() ?: e.type, null)
          }
        }
      )
    }
  }

  /**
   * Parses the request, adds a challenge only when the key is absent, and serialises the JSON
   * again. The 32 random bytes become 43 URL-safe characters with no padding or line break,
   * because 32 × 8 / 6 is 42.67, rounded up. A challenge the caller supplied is left untouched,
   * and invalid JSON throws here, which both callers turn into INVALID_REQUEST.
   */
  private fun withChallenge(requestJson: String): String {
    val json = JSONObject(requestJson)
    if (!json.has("challenge")) {
      val bytes = ByteArray(32).also { random.nextBytes(it) }
      json.put("challenge", Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
    }
    return json.toString()
  }

  /**
   * Collapses WebAuthn DOM errors into the module's codes, and AbortError shares CANCELLED with
   * the cancellation exceptions, so JavaScript sees one code for both.
   */
  private fun domCode(error: DomError): String = when (error) {
    is NotAllowedError -> "NOT_ALLOWED"
    is AbortError -> "CANCELLED"
    is InvalidStateError -> "INVALID_STATE"
    is SecurityError -> "SECURITY"
    is NotSupportedError -> "UNSUPPORTED"
    else -> "DOM_ERROR"
  }

  /**
   * Branches are checked in order and the first match wins, so a DOM exception is coded by its
   * inner domError, not its own class. Missing create options and provider configuration failures
   * both report NO_PROVIDER.
   */
  fun createCode(e: CreateCredentialException): String = when (e) {
    is CreatePublicKeyCredentialDomException -> domCode(e.domError)
    is CreateCredentialCancellationException -> "CANCELLED"
    is CreateCredentialInterruptedException -> "INTERRUPTED"
    is CreateCredentialNoCreateOptionException,
    is CreateCredentialProviderConfigurationException -> "NO_PROVIDER"
    is CreateCredentialUnsupportedException -> "UNSUPPORTED"
    else -> "UNKNOWN"
  }

  /**
   * Mirrors createCode for sign-in and adds NO_CREDENTIAL when no credential is available.
   */
  fun getCode(e: GetCredentialException): String = when (e) {
    is GetPublicKeyCredentialDomException -> domCode(e.domError)
    is GetCredentialCancellationException -> "CANCELLED"
    is GetCredentialInterruptedException -> "INTERRUPTED"
    is NoCredentialException -> "NO_CREDENTIAL"
    is GetCredentialProviderConfigurationException -> "NO_PROVIDER"
    is GetCredentialUnsupportedException -> "UNSUPPORTED"
    else -> "UNKNOWN"
  }
}
