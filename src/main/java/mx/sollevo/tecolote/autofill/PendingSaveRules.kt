/*
 * Keeps deferred password saves as an immutable list of drafts that callers pass through pure
 * functions, each returning a new list. record adds a draft after pruning expired ones and
 * dropping any with the same origin key. dueForPrompt and nextReminderAt decide when to ask,
 * markPrompted records that the question was asked, and forSave picks the draft to store. No clock
 * is read here: expiry is always recomputed from createdAt against the caller's now, and toJson
 * and fromJson carry the list across restarts in a versioned JSON envelope.
 */
package mx.sollevo.tecolote.autofill

import mx.sollevo.tecolote.autofill.AutofillRules.Origin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Política de los guardados aplazados: cada guardado se retiene como
 * borrador hasta que toca preguntarle al usuario, y caduca pasado [TTL_MS].
 *
 * Toda regla de este objeto es Android-free y unit-testeable.
 */
object PendingSaveRules {

    /** 2 minutos: antigüedad a partir de la cual un borrador ya toca preguntarse. */
    const val PROMPT_DELAY_MS: Long = 2 * 60 * 1000L

    /** 10 minutos: caducidad de un borrador (ver [isExpired]). */
    const val TTL_MS: Long = 10 * 60 * 1000L

    /**
     * Antigüedad mínima para que un cambio de sitio adelante la pregunta
     * antes de [PROMPT_DELAY_MS].
     */
    const val MIN_AGE_FOR_SWITCH_MS: Long = 5 * 1000L

    /** Cuántos borradores se guardan a la vez. */
    const val MAX_ENTRIES = 5

    /** Un guardado aplazado, pendiente de que el usuario diga sí o no. */
    class Entry(
        val id: String,
        val origin: AutofillRules.Origin,
        val username: String?,
        val password: String,
        val createdAt: Long,
        /** Ya se le preguntó al usuario por este borrador. */
        val prompted: Boolean = false,
    ) {
        /**
         * Example: createdAt 1_000 gives 601_000, the same instant at which isExpired starts
         * returning true for this draft.
         */
        fun expiresAt(): Long = createdAt + TTL_MS
        /**
         * Copies every other field unchanged, so id and createdAt stay fixed and the draft keeps
         * its ordering position and its expiry.
         */
        fun withPrompted(): Entry = Entry(id, origin, username, password, createdAt, prompted = true)

        // La contraseña no se imprime NUNCA.
        override fun toString(): String = "PendingSave($id)"
    }

    /**
     * Mismo sitio. Web: uno de los dos hosts cubre al otro
     * (ver [AutofillRules.hostCoveredBy]). App: mismo paquete y mismo
     * certificado.
     */
    fun sameSite(a: Origin, b: Origin): Boolean = when {
        // Hosts are normalized first, so "Example.com." and "example.com" compare equal; coverage
        // is tried in both directions, which makes the relation symmetric.
        a is Origin.Web && b is Origin.Web -> {
            val hostA = host(a.domain)
            val hostB = host(b.domain)
            AutofillRules.hostCoveredBy(hostA, hostB) || AutofillRules.hostCoveredBy(hostB, hostA)
        }
        // A web origin and an app origin are never the same site, whatever their values.
        a is Origin.App && b is Origin.App ->
            a.packageName == b.packageName && a.certSha256 == b.certSha256
        else -> false
    }

    /** Descarta los borradores caducados. */
    fun prune(list: List<Entry>, now: Long): List<Entry> = list.filterNot {
        // Prompted drafts are removed as well once expired; only age relative to now matters here.
        isExpired(it, now)
    }

    /**
     * Caduca por antigüedad y también si su creación queda más de [TTL_MS]
     * en el futuro: un reloj que retrocedió no alarga la vida de un borrador.
     */
    fun isExpired(e: Entry, now: Long): Boolean =
        now - e.createdAt >= TTL_MS || e.createdAt - now > TTL_MS

    /**
     * Agrega un borrador: reemplaza al que hubiera del mismo origen, deja los
     * más recientes primero y conserva como máximo [MAX_ENTRIES].
     */
    fun record(list: List<Entry>, entry: Entry, now: Long): List<Entry> {
        // Replacement uses originKey, the exact host, not sameSite, so a draft for a subdomain and
        // one for its parent domain can coexist in the list.
        val key = originKey(entry.origin)
        // Pruning before adding keeps expired drafts from occupying any of the MAX_ENTRIES slots.
        val kept = prune(list, now).filter { originKey(it.origin) != key }
        // Sorting by createdAt before take keeps the newest five; with six live drafts the oldest
        // is dropped, which is the new entry itself if its createdAt is older than all the others.
        return (kept + entry)
            .sortedByDescending { it.createdAt }
            .take(MAX_ENTRIES)
    }

    /**
     * Borradores sin preguntar que ya tocan: por antigüedad, o porque el
     * usuario está en otro sitio y pasaron al menos [MIN_AGE_FOR_SWITCH_MS].
     */
    fun dueForPrompt(
        list: List<Entry>,
        now: Long,
        current: AutofillRules.Origin?,
    ): List<Entry> = prune(list, now)
        .filter {
            // Example: a draft 10 s old is not due while the user stays on its site, but becomes
            // due once current is another site, since 10 s is at least 5 s; with current null only
            // the two-minute rule applies.
            !it.prompted &&
                (now - it.createdAt >= PROMPT_DELAY_MS ||
                    (current != null && !sameSite(it.origin, current) &&
                        now - it.createdAt >= MIN_AGE_FOR_SWITCH_MS))
        }

    /** Marca como preguntados los borradores con esos ids. */
    fun markPrompted(list: List<Entry>, ids: Set<String>): List<Entry> =
        list.map { e -> if (e.id in ids) e.withPrompted() else e }

    /** El borrador vigente más reciente del mismo sitio. */
    fun forSave(
        list: List<Entry>,
        origin: AutofillRules.Origin,
        now: Long,
    ): Entry? = prune(list, now)
        .filter { sameSite(it.origin, origin) }
        .sortedByDescending { it.createdAt }
        .firstOrNull()

    // Quita un borrador por id.
    fun remove(list: List<Entry>, id: String): List<Entry> = list.filter { it.id != id }

    /**
     * Cuándo toca el próximo recordatorio: el vencimiento más cercano de los
     * borradores sin preguntar, nunca antes de [now]. Null si no hay ninguno.
     */
    fun nextReminderAt(list: List<Entry>, now: Long): Long? =
        prune(list, now).filter { !it.prompted }.map { it.createdAt + PROMPT_DELAY_MS }.minOrNull()?.coerceAtLeast(now)

    // persistencia
    fun toJson(list: List<Entry>): String {
        // Fields are written under short keys ("pw", "at", "user", "kind" and so on) that fromJson
        // reads back by the same names, so any rename must be mirrored there.
        val arr = JSONArray()
        list.forEach { e ->
            val o = JSONObject()
                .put("id", e.id)
                .put("pw", e.password)
                .put("at", e.createdAt)
                .put("prompted", e.prompted)
            // A null username is omitted rather than written as JSON null, so fromJson sees the
            // key as missing.
            if (e.username != null) o.put("user", e.username)
            when (val origin = e.origin) {
                is Origin.Web -> {
                    o.put("kind", "web")
                    o.put("domain", origin.domain).put("browser", origin.browserPackage)
                }
                is Origin.App -> {
                    o.put("kind", "app")
                    o.put("pkg", origin.packageName).put("cert", origin.certSha256)
                }
            }
            arr.put(o)
        }
        // The entries are wrapped with "v" so fromJson can reject data written in any other format
        // version.
        return JSONObject().put("v", FORMAT_VERSION).put("entries", arr).toString()
    }

    /**
     * Tolerante: un JSON ilegible o de otra versión da una lista vacía, y las
     * entradas incompletas se saltan.
     */
    fun fromJson(json: String): List<Entry> {
        // Any parse failure yields an empty list instead of throwing, so unreadable storage simply
        // loses its drafts.
        val root = try { JSONObject(json) } catch (e: Exception) { return emptyList() }
        if (root.optInt("v", -1) != FORMAT_VERSION) return emptyList()
        val arr = root.optJSONArray("entries") ?: return emptyList()
        val out = mutableListOf<Entry>()
        for (i in 0 until arr.length()) {
            val base = arr.optJSONObject(i) ?: continue
            // optString returns an empty string for a missing key, so an empty value is treated as
            // absent and the entry is skipped.
            val id = base.optString("id").takeIf { it.isNotEmpty() } ?: continue
            val pw = base.optString("pw").takeIf { it.isNotEmpty() } ?: continue
            // A missing timestamp defaults to -1; that value, or any other non-positive one, skips
            // the entry.
            val at = base.optLong("at", -1L).takeIf { it > 0L } ?: continue
            // The continue inside each arm skips the whole entry when a required origin field is
            // empty or the kind is unknown; only the browser package may be empty.
            val origin: Origin = when (base.optString("kind")) {
                "web" -> Origin.Web(
                    base.optString("domain").takeIf { it.isNotEmpty() } ?: continue,
                    base.optString("browser"),
                )
                "app" -> Origin.App(
                    base.optString("pkg").takeIf { it.isNotEmpty() } ?: continue,
                    base.optString("cert").takeIf { it.isNotEmpty() } ?: continue,
                )
                else -> continue
            }
            // An empty username is normalized to null, matching how toJson omits a null username.
            val user = if (base.has("user") && !base.isNull("user")) {
                base.optString("user").takeIf { it.isNotEmpty() }
            } else null
            // A missing "prompted" flag reads as false, so such a draft can be offered to the user
            // again.
            out += Entry(id, origin, user, pw, at, base.optBoolean("prompted", false))
        }
        return out
    }

    /** Normaliza a host canónico (minúsculas, sin punto final). */
    private fun host(domain: String): String = domain.trim().lowercase().removeSuffix(".")

    /**
     * Clave de agrupación (no de comparación): host exacto para web, paquete
     * y certificado para apps. La decisión de mismo sitio la toma [sameSite].
     */
    fun originKey(o: Origin): String = when (o) {
        is Origin.Web -> "web:${host(o.domain)}"
        is Origin.App -> "app:${o.packageName}|${o.certSha256}"
    }

    /**
     * fromJson accepts data only when its "v" equals this value.
     */
    private const val FORMAT_VERSION = 1
}
