/*
 * Holds one fill or save request in memory: the target field ids, an optional item reference and
 * the captured username and password, which PendingRequests wipes on removal or expiry.
 */
package mx.sollevo.tecolote.autofill

import android.view.autofill.AutofillId

/**
 * Everything captured from a filling/saving session — kept only in memory until
 * the request is resolved or its TTL lapses.
 */
class PendingRequest(
    val id: String,
    val kind: Kind,
    val origin: AutofillRules.Origin,
    val usernameIds: List<AutofillId>,
    val passwordIds: List<AutofillId>,
    var itemRef: Pair<String, String>?,
    capturedUsername: CharSequence?,
    capturedPassword: CharSequence?,
    val pendingSaveId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    enum class Kind { FILL, SAVE }

    /**
     * Volatile so that a wipe on one thread is seen by readers on other threads.
     */
    @Volatile var capturedUsername: CharSequence? = capturedUsername
    @Volatile var capturedPassword: CharSequence? = capturedPassword

    fun wipe() {
        capturedUsername = null
        capturedPassword = null
    }
}
