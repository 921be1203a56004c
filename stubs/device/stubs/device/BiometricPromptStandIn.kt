/*
 * Stand-in for the device's biometric sensor behind the framework BiometricPrompt, which androidx
 * BiometricPrompt shows (a Robolectric shadow, named in src/test/resources/robolectric.properties).
 * authenticate keeps the prompt's CryptoObject with its executor and callback; the caller then
 * plays the user: a recognised biometric returns that same CryptoObject in the success result, a
 * rejected one is a failed attempt that leaves the prompt up, and an error code (a cancel, a
 * lockout) ends the prompt.
 */
package stubs.device

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = BiometricPrompt::class, minSdk = 28)
class BiometricPromptStandIn {
    private class Session(
        val crypto: BiometricPrompt.CryptoObject,
        val executor: Executor,
        val callback: BiometricPrompt.AuthenticationCallback,
    )

    @Implementation
    fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        session = Session(crypto, executor, callback)
    }

    companion object {
        private var session: Session? = null

        val isShowing get() = session != null

        /** The user's biometric is recognised. */
        @JvmStatic
        fun succeed() = end { s ->
            s.callback.onAuthenticationSucceeded(
                BiometricPrompt.AuthenticationResult(s.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
        }

        /** The prompt ends with [code], such as BIOMETRIC_ERROR_USER_CANCELED or BIOMETRIC_ERROR_LOCKOUT. */
        @JvmStatic
        fun error(code: Int, message: String) = end { s -> s.callback.onAuthenticationError(code, message) }

        /** A biometric that is not the user's: the prompt stays up. */
        @JvmStatic
        fun failAttempt() {
            val s = checkNotNull(session) { "No prompt is showing" }
            s.executor.execute { s.callback.onAuthenticationFailed() }
        }

        private fun end(answer: (Session) -> Unit) {
            val s = checkNotNull(session) { "No prompt is showing" }
            session = null
            s.executor.execute { answer(s) }
        }
    }
}
