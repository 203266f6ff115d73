/*
 * Tests Hdrs, which keeps extra request headers per host and turns a relink API answer into a
 * stream link or a typed failure. One test goes through the running activity and player; the
 * others call Hdrs directly or against a local server.
 */
package com.draralor.player

import com.draralor.player.Host.reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Jobs 4 and 12: per-host headers and relink.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPage::class])
class HdrsTest {
    @Test
    fun hdrsSetsHeadersThatThePlayersRequestsCarry() {
        val seen = ArrayList<List<String?>>()
        val s = Host.serve("/a.wav" to { x -> seen.add(listOf(x.requestHeaders.getFirst("Cookie"), x.requestHeaders.getFirst("User-Agent"))); x.reply(200, Host.wav(500)) })
        val n = Host.bridge(Host.start().get())
        n.hdrs("{\"host\":\"127.0.0.1\",\"headers\":{\"cookie\":\"mac=00:1A\",\"User-Agent\":\"Box/1\",\"X-Other\":\"no\"}}")
        n.open(Host.url(s) + "/a.wav")
        assertTrue(Host.until { "\"ready\",\"\")" in Host.events() })
        assertEquals(listOf("mac=00:1A", "Box/1"), seen[0])
        s.stop(0)
    }

    @Test
    fun malformedCallsStoreNothingAndAHostAloneForgetsIt() {
        Hdrs.clear()
        // A value with a control character is dropped while the rest of the headers are kept, and
        // lookups ignore host case.
        Hdrs.set("{\"host\":\"tv.example.org\",\"headers\":{\"Referer\":\"http://tv/\",\"Cookie\":\"bad\u0007\"}}")
        assertEquals(mapOf("Referer" to "http://tv/"), Hdrs.api("TV.example.org"))
        // Non-JSON, a host with a port and an empty host each leave the stored headers as they
        // were.
        for (bad in listOf("not json", "{\"host\":\"tv.example.org:80\",\"headers\":{\"Referer\":\"x\"}}", "{\"host\":\"\",\"headers\":{\"Referer\":\"x\"}}")) Hdrs.set(bad)
        assertEquals(mapOf("Referer" to "http://tv/"), Hdrs.api("tv.example.org"))
        assertEquals(emptyMap<String, String>(), Hdrs.api("tv.example.org:80"))
        // A host given without headers clears what was stored for it.
        Hdrs.set("{\"host\":\"tv.example.org\"}")
        assertEquals(emptyMap<String, String>(), Hdrs.api("tv.example.org"))
    }

    @Test
    fun relinkFindsTheLinkOrEndsTheJob() {
        var body = ""
        val s = Host.serve("/api" to { x -> x.reply(200, body.toByteArray(), "application/json") })
        // The resolved link, or the exception's class name followed by its message.
        fun relink(b: String): Any = try { body = b; Hdrs.relink(Host.url(s) + "/api", "ua") } catch (e: Exception) { e.javaClass.simpleName + " " + e.message }
        // A leading byte order mark is accepted, and the "ffmpeg " prefix is stripped from cmd.
        assertEquals("http://h/ch/1.m3u8", relink("\uFEFF{\"js\":{\"cmd\":\"ffmpeg http://h/ch/1.m3u8\"}}"))
        // From an array of answers, the second of the two entries that carry a link is returned.
        assertEquals("https://h/2", relink("[{\"cmd\":\"ffmpeg https://h/1\"},{\"cmd\":\"ffmpeg https://h/2\"},{\"cmd\":\"none\"}]"))
        assertEquals("AuthFail auth", relink("Authorization failed."))
        // An empty cmd counts as an authorization failure. A missing stream or a non-http link is
        // NoLink.
        assertEquals("AuthFail auth", relink("{\"js\":{\"cmd\":\"\"}}"))
        assertEquals("NoLink blocked", relink("Access denied."))
        assertEquals("NoLink nolink", relink("{\"js\":{\"error\":\"nothing_to_play\"}}"))
        assertEquals("NoLink nolink", relink("{\"js\":{\"cmd\":\"rtmp://h/x\"}}"))
        s.stop(0)
    }
}
