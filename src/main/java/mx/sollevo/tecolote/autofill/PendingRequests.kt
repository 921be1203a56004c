/*
 * Keeps pending requests and their listeners in two concurrent maps keyed by the same id, usually
 * one from newId. put and get first prune requests older than TTL_MS and wipe them, but listeners
 * are never pruned. complete passes fill values only to a FILL request that has a listener, and
 * both complete and finish end by removing the request and its listener.
 */
package mx.sollevo.tecolote.autofill

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory registry of pending autofill requests and their listeners.
 * Entries expire after [TTL_MS] and their captured values are wiped.
 */
object PendingRequests {

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    const val TTL_MS = 5 * 60 * 1000L

    interface Listener {
        fun onFill(username: String?, password: String?)
        fun onFinish(ok: Boolean)
    }

    private val map = ConcurrentHashMap<String, PendingRequest>()
    private val listeners = ConcurrentHashMap<String, Listener>()

    fun newId(): String = UUID.randomUUID().toString()

    fun put(r: PendingRequest) {
        prune()
        map[r.id] = r
    }

    fun get(id: String): PendingRequest? {
        prune()
        return map[id]
    }

    fun attach(id: String, l: Listener) {
        listeners[id] = l
    }

    /** Final cleanup for a request id — drops it and its listener. */
    fun remove(id: String) {
        map.remove(id)?.wipe()
        listeners.remove(id)
    }

    fun complete(id: String, username: String?, password: String?): Boolean {
        val l = listeners[id] ?: return false
        val req = map[id]
        // A missing request also fails here, because a null kind is not FILL, so the listener
        // stays attached.
        if (req?.kind != PendingRequest.Kind.FILL) return false
        l.onFill(username, password)
        remove(id)
        return true
    }

    fun finish(id: String, ok: Boolean): Boolean {
        val l = listeners[id]
        // Removal runs before the callback, so the request is already gone and wiped when onFinish
        // runs.
        remove(id)
        l?.onFinish(ok)
        return l != null
    }

    /** Fails any in-flight flow and wipes all captured values. */
    fun clearAll() {
        (map.keys.toList() + listeners.keys.toList()).forEach { finish(it, false) }
    }

    private fun prune(now: Long = System.currentTimeMillis()) {
        map.entries.removeIf { (_, r) ->
            val stale = now - r.createdAt > TTL_MS
            if (stale) r.wipe()
            stale
        }
    }
}
