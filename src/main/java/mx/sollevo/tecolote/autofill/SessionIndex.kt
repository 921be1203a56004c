/*
 * Holds one process-wide snapshot of autofill entries with a wall-clock deadline and answers
 * lookups against it. set installs a list and its deadline, and current hands the list back until
 * that deadline passes. At that point current clears the snapshot, which also clears
 * AssetLinksVerifier. allDomains and matches read only through current, so an expired or missing
 * snapshot always gives empty results.
 */
package mx.sollevo.tecolote.autofill

/**
 * In-memory snapshot of the autofill entries of the loaded vaults, valid until an expiry time.
 */
object SessionIndex {

  class Entry(
      val vaultId: String,
      val itemId: String,
      val title: String,
      val username: String,
      /** Hosts the item is stored under. */
      val domains: List<String>,
      /** Android app identities as (packageName, ';'-separated signer digests). */
      val androidApps: List<Pair<String, String>>,
  )

  @Volatile private var entries: List<Entry>? = null
  // Wall-clock time after which the snapshot is dropped.
  @Volatile private var expiresAt: Long = 0
  fun set(list: List<Entry>, expiresAtMs: Long) { expiresAt = expiresAtMs; entries = list }
  fun clear() { entries = null; expiresAt = 0; AssetLinksVerifier.clear() }
  /**
   * Returns null when nothing is set, or when now is at or past expiresAt. For example, with
   * expiresAt 1000, a call at now 1000 already clears the snapshot.
   */
  fun current(now: Long = System.currentTimeMillis()): List<Entry>? {
    val c = entries ?: return null
    if (now >= expiresAt) { clear(); return null }   // lapsed: drop the snapshot
    return c
  }

  /** All distinct domains of the current entries. */
  fun allDomains(): List<String> =
      current()?.flatMap { it.domains }?.distinct() ?: emptyList()

  fun matches(origin: AutofillRules.Origin, verifiedDomains: Collection<String>): List<Entry> {
    val list = current() ?: return emptyList()
    return when (origin) {
      // Web origins match entries with a domain covering the origin host.
      is AutofillRules.Origin.Web -> list.filter { e ->
        e.domains.any { AutofillRules.hostCoveredBy(origin.domain, it) }
      }
      is AutofillRules.Origin.App -> list.filter { e ->
        e.androidApps.any {
          // An app entry matches only when its package name is equal and its ';'-split signer
          // digests reduce to origin.certSha256. Failing that, the entry still matches if any of
          // its domains appears in verifiedDomains.
          it.first == origin.packageName &&
              AutofillRules.signerIdentity(it.second.split(';')) == origin.certSha256
        } || e.domains.any { it in verifiedDomains }
      }
    }
  }
}
