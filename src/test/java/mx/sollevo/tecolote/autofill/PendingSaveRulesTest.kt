/*
 * Checks the rules that keep password drafts waiting to be saved. The rules cover how a new draft
 * joins the stored list, when drafts are due for a prompt, when the next reminder falls, which
 * draft a finished save belongs to, and how the list survives its JSON form. Every test builds
 * Entry values directly and passes the clock in as now, so results depend only on the numbers
 * written here.
 */
package mx.sollevo.tecolote.autofill

import mx.sollevo.tecolote.autofill.AutofillRules.Origin
import mx.sollevo.tecolote.autofill.PendingSaveRules.Entry
import mx.sollevo.tecolote.autofill.PendingSaveRules.MIN_AGE_FOR_SWITCH_MS
import mx.sollevo.tecolote.autofill.PendingSaveRules.PROMPT_DELAY_MS
import mx.sollevo.tecolote.autofill.PendingSaveRules.TTL_MS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PendingSaveRulesTest {
    private val shop = Origin.Web("shop.com", "com.android.chrome")
    private val app = Origin.App("com.shop", "AB")

    /**
     * Defaults give a draft on the shop site, created at 1_000, not yet prompted, with no username
     * and the password "pw".
     */
    private fun entry(id: String, origin: Origin = shop, at: Long = 1_000, prompted: Boolean = false) =
        Entry(id, origin, null, "pw", at, prompted)

    @Test
    fun recordKeepsOneDraftPerOriginTheFiveNewestAndNoExpiredOnes() {
        val now = 100_000L
        // Besides the new draft, the list holds an app draft exactly TTL_MS old and a draft on
        // "Shop.com." one millisecond old. It also holds four drafts on other sites, aged 11 to 14
        // ms.
        val list = listOf(entry("old", app, at = now - TTL_MS), entry("same", Origin.Web("Shop.com.", "x"), at = now - 1)) +
            (1..4).map { entry("o$it", Origin.Web("s$it.com", "x"), at = now - 10 - it) }
        val recorded = PendingSaveRules.record(list, entry("new", at = now), now)
        // "same" is gone although it is newer than o1 to o4, so "Shop.com." counts as the same
        // origin as shop and the new draft replaces it. The survivors are ordered newest first.
        assertEquals(listOf("new", "o1", "o2", "o3", "o4"), recorded.map { it.id })
        // A draft dated more than TTL_MS after now also counts as expired, so a future timestamp
        // does not keep a draft alive.
        assertTrue(PendingSaveRules.isExpired(entry("ahead", at = now + TTL_MS + 1), now))
    }

    @Test
    fun draftsAreDueAfterTheDelayOrOnAnotherSiteAndAreLinkedToSavesOfTheirSite() {
        // now is exactly PROMPT_DELAY_MS after the default creation time, so "due" is due at the
        // boundary.
        val now = 1_000 + PROMPT_DELAY_MS
        // "young" is an app draft exactly MIN_AGE_FOR_SWITCH_MS old, and "asked" has already been
        // prompted, so it is never listed again.
        val list = listOf(entry("due", at = 1_000), entry("young", app, at = now - MIN_AGE_FOR_SWITCH_MS), entry("asked", at = 1_000, prompted = true))
        // With no current origin only the delay counts, so "young" is not yet due.
        assertEquals(listOf("due"), PendingSaveRules.dueForPrompt(list, now, null).map { it.id })
        // With the user on shop, the app draft "young" is on another origin and old enough to
        // switch, so it is due as well.
        assertEquals(listOf("due", "young"), PendingSaveRules.dueForPrompt(list, now, shop).map { it.id })
        assertEquals(now, PendingSaveRules.nextReminderAt(list, now))
        // Once "due" is marked prompted, the next reminder comes from "young": its creation time
        // (now - MIN_AGE_FOR_SWITCH_MS) plus PROMPT_DELAY_MS.
        assertEquals(now - MIN_AGE_FOR_SWITCH_MS + PROMPT_DELAY_MS, PendingSaveRules.nextReminderAt(PendingSaveRules.markPrompted(list, setOf("due")), now))

        // A save on the subdomain login.shop.com is linked to the shop draft.
        assertEquals("due", PendingSaveRules.forSave(list, Origin.Web("login.shop.com", "y"), now)?.id)
        // An app save with a different certificate ("OTHER" instead of "AB") is not linked to the
        // app draft.
        assertNull(PendingSaveRules.forSave(list, Origin.App("com.shop", "OTHER"), now))
    }

    @Test
    fun storedDraftsSurviveTheirJsonAndUnreadableOnesAreDropped() {
        val list = listOf(Entry("a", app, "ana", "pw", 5, prompted = true), entry("b"))
        val read = PendingSaveRules.fromJson(PendingSaveRules.toJson(list))
        assertEquals(listOf("a" to app, "b" to shop), read.map { it.id to it.origin })
        assertEquals(listOf("ana", null), read.map { it.username })
        assertEquals(listOf(true, false), read.map { it.prompted })
        // A stored list with a version other than 1 reads as empty, and so does text that is not
        // JSON.
        assertEquals(emptyList<Entry>(), PendingSaveRules.fromJson("""{"v": 2, "entries": []}"""))
        assertEquals(emptyList<Entry>(), PendingSaveRules.fromJson("not json"))
        // Unreadable entries are dropped one by one: the first lacks "pw" and the third has an
        // unknown kind. The readable entry between them is kept.
        assertEquals(listOf("ok"), PendingSaveRules.fromJson("""{"v": 1, "entries": [{"id": "no pw", "at": 5, "kind": "web", "domain": "a.com"},
            {"id": "ok", "pw": "p", "at": 5, "kind": "web", "domain": "a.com"}, {"id": "x", "pw": "p", "at": 5, "kind": "ftp"}]}""").map { it.id })
    }
}
