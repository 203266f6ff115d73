package com.draralor.player

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Crash diagnostics kept in the "crash" prefs: the last crash plus a few recent notes,
 * posted to the server's /api/diag.
 *   - note(): records an event with a memory / WebView snapshot.
 *   - install(): default handler that records the exception and its frame, then
 *     delegates to the previous handler.
 */
internal object Crash {
    private const val P = "crash"
    private val t0 = SystemClock.elapsedRealtime()
    @Volatile var screen = ""
    var created = 0L
    var lastGone = 0L
    var restored = false
    // Notes that note() has trimmed; send() counts those trimmed while it posts.
    private var trimmed = 0

    fun mem(c: Context): ActivityManager.MemoryInfo = ActivityManager.MemoryInfo().also {
        (c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
    }

    /** Low-RAM box: flagged by the system or under 3 GB of total memory. */
    fun lowRam(c: Context): Boolean {
        val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 3L shl 30 is 3221225472 bytes; infix shl binds tighter than <.
        return am.isLowRamDevice || mem(c).totalMem < 3L shl 30
    }

    @Synchronized
    fun note(c: Context, what: String, extra: String = "") {
        val m = mem(c); val now = SystemClock.elapsedRealtime(); val up = (now - t0) / 1000
        val kind = "$what ${up}s after start · RAM free ${m.availMem shr 20}/${m.totalMem shr 20} MB"
        val wv = if (Build.VERSION.SDK_INT >= 26)
            WebView.getCurrentWebViewPackage()?.let { "${it.packageName} ${it.versionName}" } ?: "?" else "?"
        // getPss() is in KB, so shr 10 gives MB; up is -1 until created is set.
        val d = "screen=$screen up=${if (created > 0) (now - created) / 1000 else -1}s "
            .plus("pss=${Debug.getPss() shr 10}MB low=${m.lowMemory} thr=${m.threshold shr 20}MB wv=$wv $extra")
        val sp = c.getSharedPreferences(P, Context.MODE_PRIVATE)
        val arr = try { JSONArray(sp.getString("notes", "[]")) } catch (_: Exception) { JSONArray() }
        arr.put(JSONObject().put("code", kind).put("d", d.take(600)))
        // Keeps only the 5 newest notes.
        while (arr.length() > 5) { arr.remove(0); trimmed++ }
        // commit() writes synchronously, so a note made in the crash handler reaches disk before
        // the previous handler ends the process.
        sp.edit().putString("notes", arr.toString()).commit()
    }

    private class Catcher(val app: Context, val prev: Thread.UncaughtExceptionHandler?) :
        Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            // Any failure while recording is swallowed, so the previous handler always runs.
            try {
                // Prefers the first frame in the app's own package, else the top frame; with an
                // empty trace the location reads "null:null".
                val f = e.stackTrace.firstOrNull { it.className.startsWith("com.draralor") } ?: e.stackTrace.firstOrNull()
                // URLs in the message become "<url>", then the message is cut to 50 chars.
                val msg = (e.message ?: "").replace(Regex("\\w+://\\S+"), "<url>").take(50)
                note(app, "app crash: ${e.javaClass.simpleName}: $msg @ ${f?.fileName}:${f?.lineNumber}")
            } catch (_: Throwable) {}
            prev?.uncaughtException(t, e)
        }
    }
    fun install(c: Context) {
        val app = c.applicationContext
        // Installing twice would chain a Catcher to itself and record each crash twice.
        if (Thread.getDefaultUncaughtExceptionHandler() is Catcher) return
        Thread.setDefaultUncaughtExceptionHandler(Catcher(app, Thread.getDefaultUncaughtExceptionHandler()))
    }

    fun send(c: Context, server: String) {
        val sp = c.getSharedPreferences(P, Context.MODE_PRIVATE)
        // rows in send order: the stored "last" crash first, then the notes
        val rows = JSONArray()
        val t = synchronized(this) { trimmed }
        sp.getString("last", null)?.let { rows.put(JSONObject().put("code", it)) }
        try { JSONArray(sp.getString("notes", "[]")).let { for (i in 0 until it.length()) rows.put(it.get(i)) } } catch (_: Exception) {}
        if (rows.length() == 0) return
        // Network calls run off the calling thread.
        Thread {
            var shipped = 0
            work@ for (i in 0 until rows.length()) {
                try {
                    val r = rows.getJSONObject(i)
                    val b = JSONObject().put("kind", "auto").put("v", "${BuildConfig.VERSION_NAME} ${BuildConfig.STORE}")
                        .put("mode", "app").put("code", r.optString("code"))
                        .put("plat", "Android · Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}")
                    r.optString("d").takeIf { it.isNotEmpty() }?.let { b.put("d", it) }
                    val body = b.toString()
                    val conn = URL("$server/api/diag").openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"; conn.doOutput = true
                    conn.connectTimeout = 15000; conn.readTimeout = 15000
                    conn.setRequestProperty("Content-Type", "application/json")
                    val ok = try {
                        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                        conn.responseCode in 200..299
                    } finally { conn.disconnect() }
                    if (ok) shipped++ else break@work // stop at the first failure so the rest stay stored in order
                } catch (_: Exception) { break@work }
            }
            // Uses the same lock as note() and rereads the notes, so a note added while sending is
            // kept rather than overwritten.
            if (shipped > 0) synchronized(Crash) {
                val arr = try { JSONArray(sp.getString("notes", "[]")) } catch (_: Exception) { JSONArray() }
                val keep = JSONArray()
                // With a stored "last" row and 3 rows shipped, notes from index 2 onward are kept, less
                // the notes that note() trimmed from the front meanwhile.
                for (j in maxOf(0, shipped - (if (sp.contains("last")) 1 else 0) - (trimmed - t))..<arr.length()) keep.put(arr.get(j)) // drop the shipped notes from the front; a stored "last" row counted as one of them
                val e = sp.edit().putString("notes", keep.toString())
                if (sp.contains("last")) e.remove("last")
                e.apply()
            }
        }.start()
    }
}
