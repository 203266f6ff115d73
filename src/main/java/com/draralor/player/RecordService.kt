/*
 * Runs long recordings and downloads as a foreground service and keeps every job as JSON in a map
 * under the "rec" shared preferences. onStartCommand starts one thread per job id and records it
 * in running. A "stop" intent only adds the id to stops, and the transfer loops notice it, or a
 * removed job, by polling live(). rec and dl resolve the link and then stream it through hls for
 * playlists or through copy for plain bodies, and both push byte counts into the job through add.
 * All job writes go through the synchronized companion functions, which read and rewrite the whole
 * map, and done() lets the service stop once the last thread has ended.
 */
package com.draralor.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.webkit.WebSettings

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Records ("start") and downloads ("dl") in the foreground, each transfer on its own thread, and
 * stops itself when none runs. Jobs are JSON in the "rec" prefs, so they outlive the activity;
 * the page reads their state and bytes through recList.
 */
class RecordService : Service() {
    /**
     * Handler on the main thread, so done's emptiness check and stopSelf run on the same thread as
     * onStartCommand rather than on a transfer thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Job id to its transfer thread. A present key means a transfer is under way, so a second
     * "start" or "dl" for that id is ignored.
     */
    private val running = ConcurrentHashMap<String, Thread>()
    /**
     * Ids asked to stop. An id is cleared when it is started again, so an old stop does not end
     * the new transfer.
     */
    private val stops = ConcurrentHashMap.newKeySet<String>()
    /**
     * The WebView's default user agent, fetched once on first use; an empty string if the lookup
     * throws.
     */
    private val ua: String by lazy { try { WebSettings.getDefaultUserAgent(this) } catch (e: Exception) { "" } }

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        val id = i?.getStringExtra("id") ?: ""
        when (i?.action) {
            "start", "dl" -> {
                foreground(i.getStringExtra("title") ?: "")
                val job = get(this, id)
                // Only a stored job without a running thread gets one, so a repeated intent for a
                // busy id changes nothing.
                if (job != null && !running.containsKey(id)) {
                    stops.remove(id)
                    // For "start" the url and end time come from the intent, and for "dl" the url
                    // comes from the stored job. A missing "end" extra is 0, which makes rec's
                    // loop end at once.
                    val t = if (i.action == "start") Thread { rec(id, i.getStringExtra("url") ?: "", i.getLongExtra("end", 0L)) }
                        else Thread { dl(id, job.optString("url")) }
                    running[id] = t; t.start()
                }
            }
            "stop" -> stops.add(id)
        }
        // With nothing running, for example after a "stop" and no transfers or for a job that no
        // longer exists, only this start is closed, so a later start that is still pending is not
        // cut short.
        if (running.isEmpty()) stopSelf(startId)
        // The system does not restart the service after killing it. Job states stay in prefs as
        // they were last written.
        return START_NOT_STICKY
    }

    @Suppress("DEPRECATION")
    private fun foreground(title: String) {
        // From API 26 a notification needs a channel. Creating an existing channel id again is
        // allowed, so this runs on every start.
        val n = if (Build.VERSION.SDK_INT >= 26) {
            val ch = NotificationChannel("rec", "Recordings", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
            Notification.Builder(this, "rec")
        } else Notification.Builder(this)
        // Every job uses notification id 1, so the title shows the job started last.
        startForeground(1, n.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title).setOngoing(true).build())
    }

    /**
     * Runs at the end of each transfer thread. The emptiness check is posted to the main thread so
     * that it also sees any thread that onStartCommand started in the meantime.
     */
    private fun done(id: String) {
        running.remove(id)
        main.post { if (running.isEmpty()) { stopForeground(true); stopSelf() } }
    }

    // False once the job is stopped or removed.
    private fun live(id: String) = id !in stops && get(this, id) != null

    /**
     * Writes the job's "state" field, and does nothing if the job has been removed.
     */
    private fun state(id: String, s: String) = update(this, id) { it.put("state", s) }

    // relink:<api> is resolved to the stream link; anything else is the link itself.
    private fun resolve(url: String): String = if (url.startsWith("relink:")) Hdrs.relink(url.substring(7), ua) else url

    /**
     * Timeouts are in milliseconds. Per-host stream headers from Hdrs are sent, and the service's
     * user agent is added only when they carry none. A positive from asks for the rest of the
     * body, so from = 1000 sends "Range: bytes=1000-".
     */
    private fun open(u: URL, origin: String?, from: Long = 0L): HttpURLConnection =
        (u.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 20000
            val h = Hdrs.stream(u.host, origin, false)
            for ((k, v) in (if (h.containsKey("User-Agent")) h else h + ("User-Agent" to ua))) setRequestProperty(k, v)
            if (from > 0) setRequestProperty("Range", "bytes=$from-")
        }

    // Records until end or stop, opening a new part after each dropped connection and at PART_MAX.
    private fun rec(id: String, url: String, end: Long) {
        // This stays "stopped" when the loop ends for any other reason than reaching end, such as
        // a stop, a removal or running out of space.
        var s = "stopped"
        // The last HLS media sequence written. It is kept across parts, so reconnecting to the
        // same live list does not write saved segments again; -1 means none yet.
        val seen = longArrayOf(-1L)
        try {
            while (live(id) && System.currentTimeMillis() < end) {
                val job = get(this, id) ?: break
                val dir = File(job.optString("dir"))
                // With no space left above the reserve, the recording ends before a new part is
                // made.
                if (free(dir) <= 0) break
                // Parts are numbered by the current list size, so the third part of job ab12cd34
                // is ab12cd34.2.ts.
                val part = File(dir, "$id.${files(job).size}.ts")
                // The part is registered before writing, so the page and remove() see it while it
                // grows.
                update(this, id) { it.getJSONArray("parts").put(part.path) }
                // over is true only when hls reached the end of the list; the plain stream branch
                // always yields false.
                val over = try {
                    // Links expire, so each connection resolves its own.
                    val link = resolve(url)
                    FileOutputStream(part).use { out ->
                        val more = { n: Long -> live(id) && System.currentTimeMillis() < end && n < PART_MAX && free(dir) > 0 }
                        // A plain stream that ends before the end time has dropped.
                        if (link.contains("m3u8")) hls(id, link, out, seen, more) else { copy(id, open(URL(link), URL(link).host).inputStream, out, more); false }
                    }
                } catch (e: Hdrs.AuthFail) { throw e } catch (e: Hdrs.NoLink) { throw e } catch (e: IOException) { false }
                // A connection that failed at once leaves no part.
                if (part.length() == 0L) { part.delete(); update(this, id) { val a = it.getJSONArray("parts"); a.remove(a.length() - 1) } }
                // A finished playlist ends the recording as "done" even before the end time.
                if (over) { s = "done"; break }
                if (System.currentTimeMillis() >= end) break
                // Waits one second between reconnects and wakes early if the job is stopped.
                pause(id, 1000L)
            }
            // Reaching the end time counts as "done", even if the last connection dropped or space
            // ran out just then.
            if (System.currentTimeMillis() >= end) s = "done"
        } catch (e: Exception) {
            // Any error ends the job as "failed", including the AuthFail and NoLink exceptions
            // that the part loop rethrows.
            s = "failed"
        }
        state(id, s)
        done(id)
    }

    // Downloads into the job's one file, continuing from its length when the server answers 206.
    private fun dl(id: String, url: String) {
        var s = "stopped"
        try {
            state(id, "dl")
            // The single file path for a "dl" job was put into parts by add(). A job that is gone
            // throws here and ends as "failed".
            val f = files(get(this, id) ?: throw IOException("gone")).first()
            val link = resolve(url)
            val more = { _: Long -> live(id) }
            // Playlists are written from the start with no resume, so the byte count is reset
            // first.
            if (link.contains("m3u8")) {
                FileOutputStream(f).use { out -> update(this, id) { it.put("bytes", 0) }; if (hls(id, link, out, longArrayOf(-1L), more)) s = "done" }
            } else {
                // Asks to resume from the file's current length. A server that ignores Range
                // answers 200, and the file is then rewritten from the beginning.
                val c = open(URL(link), URL(link).host, f.length())
                val resumed = c.responseCode == 206
                if (c.responseCode !in 200..299) throw IOException("http ${c.responseCode}")
                val from = if (resumed) f.length() else 0L
                // size covers the whole file. With 1000 bytes on disk and a 206 carrying
                // Content-Length 500, size becomes 1500 and bytes 1000. An unknown length leaves
                // both fields untouched.
                if (c.contentLengthLong >= 0) update(this, id) { it.put("size", from + c.contentLengthLong).put("bytes", from) }
                // A body that ends short of its length has dropped.
                if (FileOutputStream(f, resumed).use { out -> copy(id, c.inputStream, out, more) }) s = if (c.contentLengthLong < 0 || f.length() == from + c.contentLengthLong) "done" else "failed"
            }
        } catch (e: Exception) {
            s = "failed"
        }
        state(id, s)
        done(id)
    }

    // Copies until the body ends (true) or more() says no (false); bytes are counted on the job.
    private fun copy(id: String, inp: InputStream, out: FileOutputStream, more: (Long) -> Boolean): Boolean = inp.use {
        // Progress is written at most about once a second, because each add rewrites the whole job
        // map.
        val buf = ByteArray(65536)
        var n = 0L; var last = System.currentTimeMillis()
        var pending = 0L
        var ended = false
        // more() receives the bytes copied in this call, which is how rec stops a part at
        // PART_MAX.
        while (more(n)) {
            val r = it.read(buf)
            if (r < 0) { ended = true; break }
            out.write(buf, 0, r); n += r; pending += r
            if (System.currentTimeMillis() - last > 1000) { add(id, pending); pending = 0; last = System.currentTimeMillis() }
        }
        // Writes the bytes counted since the last write, also when more() ended the loop.
        add(id, pending)
        ended
    }

    /**
     * The read and the write both happen inside update, under the companion lock, so concurrent
     * transfers do not lose increments.
     */
    private fun add(id: String, n: Long) = update(this, id) { it.put("bytes", it.optLong("bytes") + n) }

    /**
     * Appends each new segment once, by media sequence (seen[0] is the last one written), and
     * re-reads a live list about every target duration. True when an #EXT-X-ENDLIST list is done.
     */
    private fun hls(id: String, link: String, out: FileOutputStream, seen: LongArray, more: (Long) -> Boolean): Boolean {
        var u = URL(link)
        val origin = u.host
        // Bytes written in this call. They are passed to more() so that a part's size limit counts
        // across segments.
        var n = 0L
        while (true) {
            // The list is fetched again every round. After the first round u is the chosen
            // variant, so the master list is read only once.
            var text = open(u, origin).inputStream.bufferedReader().use { it.readText() }
            // A master list: its first variant.
            if (text.contains("#EXT-X-STREAM-INF")) {
                // Takes the first non-comment line after the first STREAM-INF tag, resolved
                // against the list's URL. A master list without such a line throws.
                u = URL(u, text.lines().dropWhile { !it.startsWith("#EXT-X-STREAM-INF") }.drop(1).first { it.isNotBlank() && !it.startsWith("#") }.trim())
                text = open(u, origin).inputStream.bufferedReader().use { it.readText() }
            }
            val lines = text.lines().map { it.trim() }
            // The sequence number of the first segment; lists without the tag count from 0.
            var seq = lines.firstOrNull { it.startsWith("#EXT-X-MEDIA-SEQUENCE:") }?.substringAfter(':')?.toLongOrNull() ?: 0L
            // In seconds, and 2 when the tag is absent.
            val target = lines.firstOrNull { it.startsWith("#EXT-X-TARGETDURATION:") }?.substringAfter(':')?.toLongOrNull() ?: 2L
            for (l in lines) {
                if (l.isEmpty() || l.startsWith("#")) continue
                if (!more(n)) return false
                // Segments at or below seen[0] were already written. With seen[0] = 41 and a list
                // starting at 40, segments 40 and 41 are skipped and 42 is fetched.
                if (seq > seen[0]) {
                    val before = n
                    open(URL(u, l), origin).inputStream.use { s -> n += s.copyTo(out) }
                    add(id, n - before)
                    seen[0] = seq
                }
                seq++
            }
            if (lines.contains("#EXT-X-ENDLIST")) return true
            // Waits for the target duration, for example 6000 ms for a target of 6, then checks
            // more() again before reading the list again.
            if (!pause(id, target * 1000L) || !more(n)) return false
        }
    }

    // Sleeps ms in short steps; false if the job was stopped meanwhile.
    private fun pause(id: String, ms: Long): Boolean {
        val until = System.currentTimeMillis() + ms
        // Steps of 100 ms bound how long a stop takes to be noticed.
        while (System.currentTimeMillis() < until) { if (!live(id)) return false; Thread.sleep(100L) }
        return live(id)
    }

    companion object {
        // Parts end below FAT32's 4 GiB file limit; transfers leave RESERVE bytes free.
        private const val PART_MAX = 4_000_000_000L
        /**
         * 200 MiB.
         */
        private const val RESERVE = 200L * 1024 * 1024
        /**
         * Name of the prefs file that holds both the jobs and the chosen store.
         */
        private const val P = "rec"

        private fun prefs(c: Context) = c.getSharedPreferences(P, Context.MODE_PRIVATE)

        /**
         * Unreadable JSON is treated as having no jobs.
         */
        private fun jobs(c: Context): JSONObject = try { JSONObject(prefs(c).getString("jobs", "{}")!!) } catch (e: Exception) { JSONObject() }

        /**
         * commit writes synchronously and returns whether the map was saved, which add() passes
         * on.
         */
        private fun save(c: Context, all: JSONObject) = prefs(c).edit().putString("jobs", all.toString()).commit()

        // Gives the job an id, its kind and the paths it writes under the chosen storage; "" if there is no room.
        @Synchronized
        fun add(c: Context, kind: String, job: JSONObject): String {
            val dir = chosen(c).first
            // The folder must exist or be creatable, and it must have space above the reserve.
            if (!(dir.isDirectory || dir.mkdirs()) || free(dir) <= 0) return ""
            val id = UUID.randomUUID().toString().substring(0, 8)
            val parts = JSONArray()
            // A recording starts with no parts, since rec adds one per connection. A download gets
            // its single file here, named by the id, a dot and the job's "ext".
            if (kind == "dl") parts.put(File(dir, id + "." + job.optString("ext")).path)
            job.put("id", id).put("kind", kind).put("dir", dir.path).put("parts", parts).put("bytes", 0L)
            val all = jobs(c)
            all.put(id, job)
            return if (save(c, all)) id else ""
        }

        /**
         * Parses a fresh copy from prefs, so changes to the returned object are not saved; writes
         * go through update.
         */
        @Synchronized
        fun get(c: Context, id: String): JSONObject? = jobs(c).optJSONObject(id)

        @Synchronized
        fun list(c: Context): JSONArray {
            val all = jobs(c)
            val a = JSONArray()
            for (k in all.keys()) a.put(all.get(k))
            return a
        }

        @Synchronized
        fun update(c: Context, id: String, f: (JSONObject) -> Unit) {
            val all = jobs(c)
            val job = all.optJSONObject(id) ?: return
            f(job)
            save(c, all)
        }

        // Deletes the job and its files; a transfer still running for it ends.
        @Synchronized
        fun remove(c: Context, id: String) {
            // Once the entry is gone, live() is false for a running transfer, which then ends at
            // its next check. The files are deleted after the save.
            val all = jobs(c)
            val job = all.optJSONObject(id) ?: return
            all.remove(id)
            save(c, all)
            for (f in files(job)) f.delete()
        }

        // The service couldn't start for this job.
        fun dropped(c: Context, id: String) = remove(c, id)

        fun files(job: JSONObject): List<File> {
            val a = job.optJSONArray("parts") ?: return emptyList()
            // Each "parts" entry becomes a File in stored order, so a dl job's file is first().
            return (0 until a.length()).map { File(a.getString(it)) }
        }

        // Bytes free above the reserve; negative when under it.
        fun free(dir: File): Long = dir.usableSpace - RESERVE

        /**
         * App-specific folders on each present volume, falling back to the internal files dir when
         * there are none.
         */
        private fun roots(c: Context): List<File> = c.getExternalFilesDirs(null).filterNotNull().filter { it.exists() }.ifEmpty { listOf(c.filesDir) }

        // The chosen folder and its id (its path); the first one when none is chosen or it is gone.
        fun chosen(c: Context): Pair<File, String> {
            val all = roots(c)
            // A stored "store" path that is no longer among the roots falls back to the first
            // root.
            val d = all.firstOrNull { it.path == prefs(c).getString("store", null) } ?: all[0]
            return Pair(d, d.path)
        }

        fun storeJson(c: Context): String {
            val now = chosen(c).second
            val a = JSONArray()
            // One entry per root, with its path as id, free space clamped at 0 and whether it is
            // the chosen one.
            for (d in roots(c)) a.put(JSONObject().put("id", d.path).put("free", maxOf(0L, free(d))).put("chosen", d.path == now))
            return a.toString()
        }

        fun choose(c: Context, id: String): Boolean {
            // Only a path that is currently a root can be chosen. The result tells whether it was
            // saved.
            if (roots(c).none { it.path == id }) return false
            return prefs(c).edit().putString("store", id).commit()
        }
    }
}
