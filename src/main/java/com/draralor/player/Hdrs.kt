/*
 * Keeps header sets per host, sent as JSON by the page and filtered to a fixed list of names. It
 * hands out different subsets by use: the full set for API calls, only user-agent headers for
 * media, and a Cookie-aware set for stream requests. relink turns an API URL into a playable
 * http(s) link. It follows redirects by hand and applies stored headers at each hop through
 * applyApi, then parses the body in several answer shapes. The shared map is a ConcurrentHashMap,
 * so set, clear and the lookups may run on different threads. Each host entry is replaced whole
 * and never edited in place.
 */
package com.draralor.player

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

// Per-host request headers, limited to a small set of allowed header names.
// Cookie and Authorization are left out after an https to http downgrade.
object Hdrs {

    /**
     * Keys are lowercase so input names match in any case. Values are the spellings stored in
     * entries, which api, media, stream and applyApi compare against; for example "COOKIE" is
     * stored as "Cookie".
     */
    private val ALLOWED = mapOf(
        "user-agent" to "User-Agent",
        "x-user-agent" to "X-User-Agent",
        "referer" to "Referer",
        "cookie" to "Cookie",
        "authorization" to "Authorization")

    /**
     * Lowercased host to its header snapshot, capped at 64 hosts by set.
     */
    private val map = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * Expects {"host": ..., "headers": {...}}. Unparseable JSON or a rejected host returns without
     * touching the map.
     */
    fun set(json: String) {
        val o = try {
            JSONObject(json)
        } catch (e: Exception) {
            return
        }
        // optString gives "" for a missing host, which the isEmpty check below rejects.
        val host = o.optString("host").trim().lowercase()
        if (host.isEmpty() || host.length > 253 ||
            !host.matches(Regex("[a-z0-9.-]+"))) {
            return
        }

        // A missing or non-object "headers" deletes the host's entry; this is how the page forgets
        // a host.
        val h = o.optJSONObject("headers")
        if (h == null) {
            map.remove(host)
            return
        }
        val out = linkedMapOf<String, String>()
        for (k in h.keys()) {
            // Names outside ALLOWED are skipped. Keys that differ only in case map to one name,
            // and whichever is iterated later wins.
            val name = ALLOWED[k.lowercase()] ?: continue
            val v = h.optString(k)
            // Only printable ASCII values are accepted.
            if (v.length > 1024 || v.any { it.code < 0x20 || it.code >= 0x7f }) {
                continue
            }
            out[name] = v
        }
        // Once 64 hosts are stored, new hosts are refused but existing ones can still be replaced.
        // An entry with no accepted headers is still stored as an empty map.
        if (!map.containsKey(host) && map.size >= 64) return
        map[host] = out
    }

    fun clear() {
        map.clear()
    }

    /**
     * Includes Cookie and Authorization. A null or unknown host gives an empty map.
     */
    fun api(host: String?): Map<String, String> = host?.lowercase()?.let { map[it] } ?: emptyMap()

    fun media(host: String?): Map<String, String> =
        api(host).filterKeys { it == "User-Agent" || it == "X-User-Agent" }

    /**
     * If the host's entry has a Cookie, the whole entry is returned, minus Cookie and
     * Authorization when downgraded. Otherwise only its user-agent headers are used. If it has
     * none, the origin's user-agent headers are used instead. Example: a segment host with no
     * entry, opened from an origin holding only User-Agent, gets that User-Agent. An entry with
     * Authorization but no Cookie never passes Authorization here.
     */
    fun stream(host: String?, origin: String?, downgraded: Boolean): Map<String, String> {
        val m = host?.lowercase()?.let { map[it] }
        if (m != null && m.containsKey("Cookie")) {
            return if (downgraded) {
                m.filterKeys { it != "Cookie" && it != "Authorization" }
            } else {
                m
            }
        }
        val d = m?.filterKeys { it == "User-Agent" || it == "X-User-Agent" }
        return if (!d.isNullOrEmpty()) d else media(origin)
    }

    // Follows up to five redirects by hand. Once an https hop lands on plain
    // http, Cookie and Authorization are no longer sent.
    @Throws(IOException::class)
    fun relink(api: String, fallbackUa: String): String {
        // The first hop's host, passed to applyApi so redirect targets without an entry still get
        // its non-credential headers.
        var url = URL(api)
        val host = url.host
        var https = false
        var hops = 0
        var c: HttpURLConnection
        do {
            c = url.openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            c.connectTimeout = 15000
            c.readTimeout = 20000
            // The downgraded flag is true only for a plain http hop after an earlier hop was
            // https.
            applyApi(c, url, https && url.protocol == "http", fallbackUa, host)
            // Reading a header sends the request, so the response code below comes from the same
            // exchange.
            val move = c.getHeaderField("Location")
            // hops is tested before it is incremented. Five redirects are followed, and a sixth
            // 3xx response is kept as the final one.
            if (c.responseCode !in 300..399 || move == null || hops++ >= 5) break
            if (url.protocol == "https") https = true
            // Resolves a relative Location against the current URL.
            url = URL(url, move)
            c.disconnect()
        } while (true)
        val body = try {
            // A 4xx or 5xx status becomes an IOException carrying the code; finally still
            // disconnects.
            if (c.responseCode >= 400) throw IOException("http ${c.responseCode}")
            val buf = ByteArrayOutputStream()
            c.inputStream.use { inp ->
                val tmp = ByteArray(8192)
                // The size is checked before each read, so the body can run up to 8191 bytes past
                // 64 KiB (at most 73727 bytes).
                while (buf.size() < 65536) {
                    val n = inp.read(tmp)
                    if (n < 0) break
                    buf.write(tmp, 0, n)
                }
            }
            String(buf.toByteArray(), Charsets.UTF_8).trim().removePrefix("\uFEFF")
        } finally {
            c.disconnect()
        }
        // Matches only the whole body, e.g. "Authorization failed. 3" or "Unauthorized request.",
        // and raises AuthFail.
        if (body.matches(Regex("""^(Authorization failed\.?\s*\d*|Unauthorized request\.)$"""))) {
            throw AuthFail()
        }
        if (body == "Access denied.") throw NoLink("blocked")

        // The result may be wrapped in an object.
        var v: Any? = try {
            JSONTokener(body).nextValue()
        } catch (e: Exception) {
            throw IOException("bad answer")
        }
        // Unwraps one level of {"js": ...}.
        if (v is JSONObject && v.has("js")) v = v.opt("js")

        // For an array, take the last entry whose cmd holds a link, else the last entry.
        if (v is JSONArray) {
            val arr: JSONArray = v
            v = (arr.length() - 1 downTo 0).map { arr.opt(it) }
                .firstOrNull { it is JSONObject && it.optString("cmd").contains("://") }
                ?: arr.opt(arr.length() - 1)
        }
        // o is null when the value is a string, number, null or other non-object.
        val o = v as? JSONObject
        // "limit" becomes a plain IOException, and the two no-link errors become NoLink. Any other
        // error value falls through to the cmd check.
        when (o?.optString("error")) {
            "limit" -> throw IOException("limit")
            "nothing_to_play", "link_fault" -> throw NoLink("nolink")
        }

        // An empty command is treated as an authorization failure.
        val s = when {
            o != null -> o.optString("cmd")
            v is String -> v
            else -> ""
        }
        // An empty command raises AuthFail. This covers a missing cmd and values that are neither
        // object nor string.
        if (s.isEmpty()) throw AuthFail()
        val f = Regex("\\w+://\\S+").find(s)?.value
        if (f == null ||
            (!f.startsWith("http://") && !f.startsWith("https://"))) {
            throw NoLink("nolink")
        }
        return f
    }

    /**
     * A separate type so callers can tell an auth failure from other IOExceptions.
     */
    class AuthFail : IOException("auth")

    /**
     * The message is the reason, either "blocked" or "nolink".
     */
    class NoLink(why: String) : IOException(why)

    /**
     * Uses the entry for url's host. If that is empty, it falls back to the first host's entry
     * without Cookie and Authorization. User-Agent is always set, using fallbackUa when none is
     * stored. Credentials are skipped on a downgraded hop. Example: a redirect to a CDN with no
     * entry gets the API host's Referer but not its Cookie.
     */
    fun applyApi(c: HttpURLConnection, url: URL, downgraded: Boolean,
                 fallbackUa: String, first: String? = null) {
        val h = api(url.host).ifEmpty {
            api(first).filterKeys { it != "Cookie" && it != "Authorization" }
        }
        c.setRequestProperty("User-Agent", h["User-Agent"] ?: fallbackUa)
        for ((k, v) in h) {
            if (k == "User-Agent") continue
            if (downgraded && (k == "Cookie" || k == "Authorization")) continue
            c.setRequestProperty(k, v)
        }
    }
}
