/*
 * Decides for each domain whether the site's asset links grant login to an app signed with a given
 * cert, and remembers the answers. verify normalizes and caps the domain list and uses fresh
 * cached verdicts. The rest go to a three-thread pool that calls the replaceable fetcher, and all
 * results are collected against one shared deadline. Verdicts live in a concurrent map keyed by
 * package, cert and domain, and reads expire them by age.
 */
package mx.sollevo.tecolote.autofill

import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

/**
 * Checks whether a site grants {@code login} to one of our apps: fetches the site's
 * {@code /.well-known/assetlinks.json} and checks that a statement with the {@code login} relation
 * lists the app's signing cert. The fetch uses HTTPS, rejects redirects and has a short timeout.
 *
 * @see AutofillRules.assetLinksGrantLogin
 */
object AssetLinksVerifier {
  private const val NEGATIVE_TTL_MS = 60 * 60 * 1000L // 1h — re-ask sooner so a newly-published link recovers
  private const val POSITIVE_TTL_MS = 24 * 60 * 60 * 1000L
  private const val MAX_BYTES = 256 * 1024

  /**
   * As a data class, its equality and hash cover all three fields, so the same cert under another
   * package or domain gets its own entry.
   */
  private data class Key(val packageName: String, val cert: String, val domain: String)

  private class Entry(val ok: Boolean, val at: Long)

  private val cache = ConcurrentHashMap<Key, Entry>()

  // Bounded and shared across callers: at most 3 verifier fetches run at once, process-wide.
  private val pool = Executors.newFixedThreadPool(3)

  /** Replaceable HTTPS fetch of a domain's asset links body. Null → unproven. */
  @Volatile var fetcher: (String) -> String? = ::fetch

  /** Drop cached verdicts. */
  fun clear() = cache.clear()

  /**
   * Cached verdict for one {@code (package, cert, domain)} pair: {@code null} = not yet established
   * or expired, so the caller must verify.
   */
  fun cached(packageName: String, cert: String, domain: String, now: Long = System.currentTimeMillis()): Boolean? {
    val entry = cache[Key(packageName, cert, domain)] ?: return null
    val ttl = if (entry.ok) POSITIVE_TTL_MS else NEGATIVE_TTL_MS
    // Example: a negative entry stored at 0 returns false when now is 3,599,999 and null from
    // 3,600,000. A positive entry lasts 86,400,000 ms.
    return if (now - entry.at < ttl) entry.ok else null
  }

  /**
   * The subset of {@code domains} proven to grant {@code login} to {@code packageName}'s
   * {@code cert}, checked in parallel on the shared pool within one wall-clock {@code timeoutMs}
   * budget. Cached verdicts skip the fetch. Each successfully fetched link is stored with its
   * verdict (so an unproven site isn't re-asked every request). A FAILED fetch (error, non-200,
   * over-size) is treated as unproven but NOT cached, so a transient network error can't lock a
   * site out for the negative TTL.
   */
  fun verify(packageName: String, cert: String, domains: List<String>, timeoutMs: Long = 4_000L): List<String> {
    // Domains are lowercased before validation and dedupe, so "Example.COM" and "example.com"
    // count once. Only the first 20 distinct valid hosts are checked, and the rest never appear in
    // the result.
    val targets = domains.map { it.lowercase() }
        .filter(AutofillRules::isValidHost)
        .distinct()
        .take(20)

    // associateWith builds an insertion-ordered map, so the returned domains keep the order of the
    // targets.
    val pending = targets.associateWith { domain ->
      when (val cached = cached(packageName, cert, domain)) {
        null -> pool.submit(Callable {
          // Any exception from the fetcher becomes null, which counts as unproven and is never
          // cached.
          val json = try {
            fetcher(domain)
          } catch (_: Exception) {
            null
          }
          val proven = json != null && AutofillRules.assetLinksGrantLogin(json, packageName, cert)
          if (json != null) cache[Key(packageName, cert, domain)] = Entry(proven, System.currentTimeMillis())
          proven
        })
        // Cached → submitted as a trivial task, so the collect loop below stays uniform.
        else -> pool.submit(Callable { cached })
      }
    }

    // All gets share one deadline, so each waits only for the time left. Example: with 4,000 ms,
    // if the first result takes 3,000 ms, the second waits at most about 1,000 ms.
    // coerceAtLeast(1) keeps the wait positive after the deadline has passed.
    val deadline = System.currentTimeMillis() + timeoutMs
    return pending.filterValues {
      try {
        it.get((deadline - System.currentTimeMillis()).coerceAtLeast(1), TimeUnit.MILLISECONDS)
      } catch (_: Exception) {
        // A timed-out task is not cancelled. It keeps running on the pool and may still write its
        // verdict to the cache.
        false // timeout / failure → unproven
      }
    }.keys.toList()
  }

  private fun fetch(domain: String): String? {
    val connection =
        URL("https://$domain/.well-known/assetlinks.json").openConnection() as HttpsURLConnection
    return try {
      // With redirects off, a 3xx reply is not 200 and yields null.
      connection.instanceFollowRedirects = false
      connection.useCaches = false
      connection.connectTimeout = 3_000
      connection.readTimeout = 3_000
      connection.setRequestProperty("Accept", "application/json")
      // Returning here still runs the finally block, which disconnects.
      if (connection.responseCode != 200) return null
      val out = ByteArrayOutputStream()
      connection.inputStream.use { input ->
        val buffer = ByteArray(8 * 1024)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          // Example: with 256,000 bytes stored, an 8,192-byte read would reach 264,192, which is
          // over the 262,144 cap, so null is returned.
          if (out.size() + read > MAX_BYTES) return null // 256 KB cap: an asset-links JSON is tiny
          out.write(buffer, 0, read)
        }
      }
      out.toString("UTF-8")
    } finally {
      connection.disconnect()
    }
  }
}
