package mx.sollevo.tecolote.presencekey

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import expo.modules.kotlin.ModuleRegistry
import expo.modules.kotlin.Promise
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import mx.sollevo.tecolote.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowLooper
import stubs.device.AndroidKeyStoreStandIn
import stubs.device.BiometricPromptStandIn

@RunWith(RobolectricTestRunner::class)
class TecolotePresenceKeyModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val modules = ModuleRegistry(app)
    /**
     * The challenge is the unpadded base64url form of "canonical request". The verifier below
     * checks the raw bytes, so the module signs the decoded challenge.
     */
    private val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString("canonical request".toByteArray())

    private fun js(function: String, vararg args: Any?): Promise {
        val promise = modules.call("TecolotePresenceKey", function, *args) as Promise
        ShadowLooper.idleMainLooper()
        return promise
    }

    /** Starts a signature and answers the prompt as the user would. */
    private fun sign(user: () -> Unit): Promise {
        val promise = js("sign", challenge, "Confirma que eres tú")
        // The prompt must be on screen before the simulated user acts.
        assertTrue(BiometricPromptStandIn.isShowing)
        user()
        ShadowLooper.idleMainLooper()
        return promise
    }

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @After
    fun removeKeystore() = AndroidKeyStoreStandIn.remove()

    @Test
    fun signsTheChallengeWithTheKeptKeyOnlyAfterAStrongBiometric() {
        assertEquals(true, js("isAvailable").value)
        val key = js("ensureKey").value as Map<*, *>
        assertEquals("ES256", key["alg"])
        // A second ensureKey returns the same key rather than making a new one.
        assertEquals(key, js("ensureKey").value)

        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // A failed attempt leaves the prompt open and the promise pending until a later
            // success.
            val promise = sign { BiometricPromptStandIn.failAttempt() }
            assertFalse(promise.isSettled)
            BiometricPromptStandIn.succeed()
            ShadowLooper.idleMainLooper()

            // The public key is a base64url X.509 SubjectPublicKeyInfo.
            val publicKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(key["publicKey"] as String)))
            // SHA256withECDSA verifies a DER-encoded signature, so that is the form the module
            // returns.
            val verifier = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(publicKey)
                update("canonical request".toByteArray())
            }
            assertTrue(verifier.verify(Base64.getUrlDecoder().decode(promise.value as String)))
        }
    }

    @Test
    fun aCancelResolvesNullWhileLockoutAndAMissingKeyReject() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // Signing before any key exists rejects.
            assertEquals("NO_KEY", js("sign", challenge, "Confirma").code)
            js("ensureKey")
            val cancelled = sign { BiometricPromptStandIn.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado") }
            assertTrue(cancelled.isSettled)
            // A user cancel resolves with null rather than rejecting.
            assertNull(cancelled.code ?: cancelled.value)
            assertEquals("LOCKOUT", sign { BiometricPromptStandIn.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Bloqueado") }.code)
        }
        // After the activity is closed there is no window for the prompt.
        assertEquals("NO_ACTIVITY", js("sign", challenge, "Confirma").code)
    }

    @Test
    fun deleteKeyMakesTheNextKeyNewAndAvailabilityFollowsTheBiometrics() {
        val first = js("ensureKey").value
        js("deleteKey")
        // After deletion, ensureKey makes a new, different key.
        assertNotEquals(first, js("ensureKey").value)

        js("deleteKey")
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertEquals(false, js("isAvailable").value)
        // With the key deleted and no usable biometric, ensureKey must create a key and rejects
        // instead.
        assertEquals("UNAVAILABLE", js("ensureKey").code)
    }
}
