package com.draralor.player

import com.draralor.player.Host.reply
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// Jobs 10 to 13: recording, downloads, relink and storage, run in RecordService as the bridge starts it.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPage::class])
class RecordTest {
    private val n by lazy { Host.bridge(Host.start().get()) }

    private fun job(id: String): JSONObject = JSONArray(n.recList()).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id } }

    private fun ends(id: String, state: String) = assertTrue(Host.until(10000) { job(id).getString("state") == state })

    @Test
    fun recordsIntoPartsAcrossDropsUntilTheEndAndPlaysThemInOrder() {
        // Each connection gives one short WAV, then drops.
        val s = Host.serve("/live" to { x -> x.reply(200, Host.wav(300), "audio/wav") })
        val id = n.recStart(Host.url(s) + "/live", System.currentTimeMillis() + 2500, "News", "One")
        assertEquals("rec", job(id).getString("state"))
        ends(id, "done")
        val parts = RecordService.files(job(id))
        assertTrue(parts.size >= 2)
        assertEquals(parts.size * Host.wav(300).size.toLong(), job(id).getLong("bytes"))
        assertEquals("gridrec:$id", n.recFile(id))
        n.open(n.recFile(id))
        assertTrue(Host.until { "\"ready\",\"\")" in Host.events() })
        assertEquals(parts.size * 300L, n.duration())
        n.recDelete(id); Host.run(100)
        assertEquals("[]", n.recList())
        assertTrue(parts.none { it.exists() })
        s.stop(0)
    }

    @Test
    fun aLiveHlsListIsRecordedSegmentBySegmentWithoutRepeats() {
        var reads = 0
        val s = Host.serve(
            "/master.m3u8" to { x -> x.reply(200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlive/index.m3u8\n".toByteArray()) },
            "/live/index.m3u8" to { x -> val k = reads++; x.reply(200, "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:$k\n${(k..k + 2).joinToString("") { "#EXTINF:1,\ns$it.ts\n" }}".toByteArray()) },
            "/live/s" to { x -> x.reply(200, "[${x.requestURI.path.filter { it.isDigit() }}]".toByteArray()) })
        val id = n.recStart(Host.url(s) + "/master.m3u8", System.currentTimeMillis() + 3000, "Live", "Two")
        ends(id, "done")
        val got = RecordService.files(job(id)).joinToString("") { it.readText() }.removeSurrounding("[", "]").split("][").map { it.toInt() }
        assertTrue(reads >= 2 && got.size > reads)
        assertEquals(got.indices.toList(), got)
        s.stop(0)
    }

    @Test
    fun downloadsAndResumesWithRangeOrStartsOverOnA200() {
        val body = ByteArray(100) { it.toByte() }
        val ranges = ArrayList<String?>()
        var cut = true; var honour = true
        val s = Host.serve("/f" to { x ->
            val r = x.requestHeaders.getFirst("Range"); ranges.add(r)
            val from = if (r != null && honour) r.filter { it.isDigit() }.toInt() else 0
            if (from > 0) x.responseHeaders.set("Content-Range", "bytes $from-99/100")
            x.sendResponseHeaders(if (from > 0) 206 else 200, 100L - from)
            // The first answer breaks off after 40 bytes.
            x.responseBody.write(body, from, if (cut) 40 else 100 - from); cut = false
        })
        val id = n.dlStart(Host.url(s) + "/f", "File", "k", "BIN")
        ends(id, "failed")
        val f = RecordService.files(job(id)).single()
        assertEquals(id + ".bin", f.name)
        assertTrue(n.dlResume(id))
        ends(id, "done")
        assertEquals(listOf(null, "bytes=40-"), ranges)
        assertTrue(body.contentEquals(f.readBytes()))
        assertFalse(n.dlResume(id))
        f.writeBytes(body.copyOf(30)); honour = false
        RecordService.update(RuntimeEnvironment.getApplication(), id) { it.put("state", "failed") }
        assertTrue(n.dlResume(id))
        ends(id, "done")
        assertTrue(body.contentEquals(f.readBytes()))
        s.stop(0)
    }

    @Test
    fun relinkResolvesThroughThePortalAndAuthFailureFailsTheJob() {
        var answer = ""
        val s = Host.serve("/portal" to { x -> x.reply(200, answer.toByteArray()) }, "/live" to { x -> x.reply(200, Host.wav(100)) })
        answer = "{\"js\":{\"cmd\":\"ffmpeg ${Host.url(s)}/live\"}}"
        val ok = n.recStart("relink:" + Host.url(s) + "/portal", System.currentTimeMillis() + 1500, "R", "C")
        ends(ok, "done")
        assertTrue(job(ok).getLong("bytes") > 0)
        answer = "Authorization failed."
        val bad = n.dlStart("relink:" + Host.url(s) + "/portal", "D", "k", "mp4")
        ends(bad, "failed")
        assertEquals(listOf("", ""), listOf(n.recStart("ftp://h/x", System.currentTimeMillis() + 1000, "", ""), n.recStart(Host.url(s) + "/live", 1L, "", "")))
        s.stop(0)
    }

    @Test
    fun storageListsChoosesAndTellsRoom() {
        val all = JSONArray(n.storeList())
        val first = all.getJSONObject(0)
        assertTrue(first.getBoolean("chosen") && File(first.getString("id")).isDirectory)
        assertTrue(n.storeSet(first.getString("id")))
        assertFalse(n.storeSet("/nowhere"))
        assertEquals(maxOf(0L, RecordService.free(File(first.getString("id")))), n.recRoom())
    }
}
