/*
 * Exposes an Expo native module that keeps one EC P-256 signing key in the Android Keystore under
 * a fixed alias, and the key can be used only after strong biometric authentication. ensureKey
 * creates the key when it is absent, trying StrongBox first and then ordinary Keystore hardware,
 * and returns the encoded public key. sign decodes a challenge and prepares a Signature bound to
 * the private key, then shows a BiometricPrompt on the UI thread and signs only inside the success
 * callback. deleteKey removes the alias, so the next ensureKey generates a fresh pair. sign needs
 * ensureKey to have run first, or it rejects with NO_KEY.
 */
package mx.sollevo.tecolote.presencekey

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Llave de presencia del titular, anclada al HARDWARE.
 *
 * La llave vive en el Android Keystore (TEE/StrongBox, no exportable) exigiendo
 * biometría FUERTE en cada uso. Biometría débil o PIN no desbloquean la llave.
 *
 * [isAvailable]: ¿hay biometría fuerte?
 * [ensureKey]: genera (o reusa) la llave; devuelve la llave pública,
 *              base64url (X.509 SubjectPublicKeyInfo).
 * [sign]: muestra el prompt biométrico, desbloquea la llave y firma
 *         SHA256withECDSA sobre el reto (base64url del canónico). Devuelve la
 *         firma ASN.1 DER, base64url. null == cancelado (el titular puede reintentar).
 */
class TecolotePresenceKeyModule : Module() {
    /**
     * Every function reads and writes this single alias, so there is at most one presence key, and
     * changing the value orphans any key already stored.
     */
    private val alias = "silvauth.presence"

    /**
     * A new instance is obtained and loaded on every call, because the AndroidKeyStore provider
     * must see load(null) before any lookup.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * These are the same flags that sign uses to decode the challenge, so inputs and outputs are
     * unpadded, URL-safe and have no line breaks.
     */
    private fun b64url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)

    private fun available(): Boolean {
        // Returns false rather than throwing when no React context is attached, so ensureKey then
        // rejects with UNAVAILABLE.
        val ctx = appContext.reactContext ?: return false
        return BiometricManager.from(ctx).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG,
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun generate(strongBox: Boolean) {
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            // La llave MUERE si el titular re-inscribe huellas.
            .setInvalidatedByBiometricEnrollment(true)
        // On API 30 and above, a timeout of 0 makes every use of the key require a fresh strong
        // biometric authentication. On older releases, a validity of -1 gives the same
        // per-operation requirement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
        } else {
            @Suppress("DEPRECATION")
            builder.setUserAuthenticationValidityDurationSeconds(-1)
        }
        if (strongBox) builder.setIsStrongBoxBacked(true)
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        kpg.initialize(builder.build())
        // The generated pair is stored under the alias. The returned object is discarded because
        // the public half is read back later from the stored certificate.
        kpg.generateKeyPair()
    }

    override fun definition() = ModuleDefinition {
        Name("TecolotePresenceKey")

        AsyncFunction("isAvailable") { available() }

        AsyncFunction("ensureKey") { promise: Promise ->
            try {
                // An existing key is reused as it is. Biometric availability is checked only when
                // a new key has to be created.
                if (!keyStore().containsAlias(alias)) {
                    if (!available()) {
                        promise.reject("UNAVAILABLE", "Strong biometrics are not set up", null)
                        return@AsyncFunction
                    }
                    // A ProviderException from the StrongBox attempt is handled the same way as
                    // StrongBoxUnavailableException, by falling back to a key without StrongBox.
                    // If that second attempt also fails, the outer catch reports it as KEY_FAILED.
                    try {
                        generate(strongBox = true)
                    } catch (e: StrongBoxUnavailableException) {
                        // Sin StrongBox: TEE. Sigue siendo llave en hardware y sigue
                        // exigiendo biometría fuerte.
                        generate(strongBox = false)
                    } catch (e: ProviderException) {
                        generate(strongBox = false)
                    }
                }
                // Resolves {alg: "ES256", publicKey}, where publicKey is the certificate's X.509
                // SubjectPublicKeyInfo encoding in base64url.
                val cert = keyStore().getCertificate(alias)
                if (cert == null) {
                    promise.reject("KEY_FAILED", "Presence key has no public half", null)
                } else {
                    promise.resolve(mapOf("alg" to "ES256", "publicKey" to b64url(cert.publicKey.encoded)))
                }
            } catch (e: Exception) {
                promise.reject("KEY_FAILED", e.message ?: "Could not create the presence key", e)
            }
        }

        AsyncFunction("sign") { challengeB64: String, reason: String, promise: Promise ->
            val activity = appContext.currentActivity as? FragmentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "No foreground activity", null)
                return@AsyncFunction
            }
            val payload: ByteArray
            val signature: Signature
            try {
                // A malformed challenge throws IllegalArgumentException, which the generic catch
                // below turns into SIGN_FAILED.
                payload = Base64.decode(challengeB64, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)
                // A missing alias yields null here, which leads to NO_KEY rather than an
                // exception.
                val key = keyStore().getKey(alias, null) as? PrivateKey
                    ?: run {
                        promise.reject("NO_KEY", "No presence key on this device", null)
                        return@AsyncFunction
                    }
                // initSign runs before the prompt is shown, so a key that is no longer usable
                // fails here with KeyPermanentlyInvalidatedException instead of after the user has
                // scanned.
                signature = Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
            } catch (e: KeyPermanentlyInvalidatedException) {
                // Deleting the dead entry lets the next ensureKey generate a new key. Any error
                // from the deletion is ignored so that the KEY_INVALIDATED rejection still reaches
                // the caller.
                try { keyStore().deleteEntry(alias) } catch (_: Throwable) {}
                promise.reject("KEY_INVALIDATED", "Biometrics changed: enroll the presence key again", e)
                return@AsyncFunction
            } catch (e: Exception) {
                promise.reject("SIGN_FAILED", e.message ?: "Could not prepare the signature", e)
                return@AsyncFunction
            }

            // The prompt is built and shown on the main thread. From here on the work is
            // asynchronous, and the promise is settled only from the callbacks or from the catch
            // at the end of this block.
            activity.runOnUiThread {
                // Guarda: el promise se resuelve o rechaza una sola vez, aunque
                // lleguen varios callbacks de BiometricPrompt.
                var settled = false
                val callback = object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        if (settled) return
                        settled = true
                        try {
                            // This is the Signature passed in the CryptoObject, now unlocked by
                            // the authentication. The payload is hashed and signed only at this
                            // point, and the result is returned as an ASN.1 DER signature in
                            // base64url.
                            val sig = result.cryptoObject?.signature
                                ?: throw IllegalStateException("No signature")
                            sig.update(payload)
                            promise.resolve(b64url(sig.sign()))
                        } catch (e: Exception) {
                            promise.reject("SIGN_FAILED", e.message ?: "Signing failed", e)
                        }
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        if (settled) return
                        settled = true
                        // The three cancel codes resolve with null so the caller can retry, both
                        // lockout codes reject as LOCKOUT, and every other code rejects as
                        // SIGN_FAILED with the system message. onAuthenticationFailed is not
                        // overridden, so a non-matching attempt leaves the prompt open.
                        when (errorCode) {
                            // Cancelado por el titular: no es un error, no hay firma.
                            BiometricPrompt.ERROR_USER_CANCELED,
                            BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                            BiometricPrompt.ERROR_CANCELED -> promise.resolve(null)
                            BiometricPrompt.ERROR_LOCKOUT,
                            BiometricPrompt.ERROR_LOCKOUT_PERMANENT ->
                                promise.reject("LOCKOUT", errString.toString(), null)
                            else -> promise.reject("SIGN_FAILED", errString.toString(), null)
                        }
                    }
                }
                try {
                    val prompt = BiometricPrompt(
                        activity,
                        ContextCompat.getMainExecutor(activity),
                        callback,
                    )
                    // Negative button text is mandatory when only biometrics are allowed, and a
                    // tap on it arrives as ERROR_NEGATIVE_BUTTON, which resolves with null.
                    // setConfirmationRequired asks for an explicit confirmation after passive
                    // biometrics such as face.
                    val info = BiometricPrompt.PromptInfo.Builder()
                        .setTitle(reason)
                        .setNegativeButtonText("Cancelar")
                        .setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG,
                        )
                        .setConfirmationRequired(true)
                        .build()
                    // Wrapping the prepared signature in a CryptoObject ties this authentication
                    // to that single signing operation.
                    prompt.authenticate(info, BiometricPrompt.CryptoObject(signature))
                } catch (e: Exception) {
                    // A callback may already have settled the promise before the exception was
                    // thrown, so the promise is rejected only if it is still open.
                    if (!settled) {
                        settled = true
                        promise.reject("SIGN_FAILED", e.message ?: "Could not show the prompt", e)
                    }
                }
            }
        }

        // Errors from deletion are swallowed, so deleteKey completes normally even when no key
        // exists.
        AsyncFunction("deleteKey") {
            try { keyStore().deleteEntry(alias) } catch (_: Throwable) {}
        }
    }
}
