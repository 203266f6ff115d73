/*
 * Drives MainActivity under Robolectric with ShadowPage keeping every script sent to the page, and
 * checks what the page and the user get. Requests go to the WebView's own client through Host.get.
 * Local servers from Host.serve play the remote ends, and Host.run lets posted main-looper work
 * and started services proceed. Crash notes are read straight from the "crash" prefs.
 */
package com.draralor.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.RenderProcessGoneDetail
import androidx.media3.exoplayer.ExoPlayer
import com.draralor.player.Host.reply
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

// Jobs 5 to 8 and 15: the page proxy, keys, lifecycle, crash notes and the rest of the bridge.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPage::class])
class ActivityTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * The JVM proxy properties are global, so clearing them keeps one test's proxy from reaching
     * later tests.
     */
    @After
    fun noProxy() { System.clearProperty("http.proxyHost"); System.clearProperty("http.proxyPort") }

    /**
     * The stored crash notes as a JSON array, or an empty array when there are none.
     */
    private fun notes() = JSONArray(app.getSharedPreferences("crash", Context.MODE_PRIVATE).getString("notes", "[]"))

    @Test
    fun proxyPassesAnswersWithPerHostHeadersAndRefusesLocalHosts() {
        val seen = ArrayList<String?>()
        val s = Host.serve(
            "/r" to { x -> x.responseHeaders.set("Location", "/page"); x.reply(302) },
            "/page" to { x -> seen.add(x.requestHeaders.getFirst("Referer")); x.reply(200, "hi".toByteArray(), "text/html; charset=ISO-8859-1") },
            "/local" to { x -> x.responseHeaders.set("Location", "http://127.0.0.1:1/"); x.reply(302) })
        val a = Host.start().get()
        val web = Host.web(a)
        val p = "https://appassets.androidplatform.net/p?url="
        // Made-up public names, reached through the local server as the JVM's HTTP proxy.
        System.setProperty("http.proxyHost", "127.0.0.1"); System.setProperty("http.proxyPort", s.address.port.toString())
        // The Referer registered for media.example must reach the server on the proxied request.
        // seen checks this after the 302 is followed.
        Host.bridge(a).hdrs("{\"host\":\"media.example\",\"headers\":{\"Referer\":\"http://tv/\"}}")
        val r = Host.get(web, p + Uri.encode("http://media.example/r"))!!
        // After the redirect, X-Final-Url names the page finally reached, and the charset from
        // Content-Type becomes the encoding.
        assertEquals(listOf(200, "text/html", "ISO-8859-1", "http://media.example/page", "hi"),
            listOf(r.statusCode, r.mimeType, r.encoding, r.responseHeaders["X-Final-Url"], r.data.readBytes().decodeToString()))
        assertEquals(listOf("http://tv/"), seen)
        // A redirect that leads to a loopback address is refused.
        assertEquals(403, Host.get(web, p + Uri.encode("http://media.example/local"))!!.statusCode)
        // Asking for the local server by its own loopback address is refused as well.
        assertEquals(403, Host.get(web, p + Uri.encode(Host.url(s) + "/page"))!!.statusCode)
        // Only GET passes, and only http or https links pass.
        assertEquals(400, Host.get(web, p + Uri.encode("http://media.example/page"), "POST")!!.statusCode)
        assertEquals(400, Host.get(web, p + Uri.encode("ftp://media.example/page"))!!.statusCode)
        noProxy()
        // With the proxy cleared, the .invalid name cannot resolve, and that comes back as 502.
        assertEquals(502, Host.get(web, p + Uri.encode("http://nowhere.invalid/"))!!.statusCode)
        s.stop(0)
    }

    @Test
    fun mappedKeysReachThePageAndOthersDoNot() {
        val a = Host.start().get()
        // Channel up is handled on both down and up and reaches the page as 'PU'. A key without a
        // mapping, such as A, sends no __gnKey script.
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP)))
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP)))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertEquals(listOf("window.__gnKey&&__gnKey('PU','keydown')", "window.__gnKey&&__gnKey('PU','keyup')"), ShadowPage.scripts.filter { it.contains("__gnKey") })
    }

    @Test
    fun leavingPausesAndReturningResumesOnlyWhatPlayed() {
        val c = Host.start()
        val player = Host.field(c.get(), "player") as ExoPlayer
        player.playWhenReady = true
        // Leaving stops playback, and the page hears "pause" once the looper runs.
        c.pause().stop()
        assertFalse(player.playWhenReady)
        Host.run(50)
        assertTrue("\"pause\",\"\")" in Host.events())
        c.restart().start().resume()
        assertTrue(player.playWhenReady)
        player.playWhenReady = false
        // A player that was already paused when the user left stays paused on return.
        c.pause().stop().restart().start().resume()
        assertFalse(player.playWhenReady)
    }

    @Test
    fun trimsAndStorageEventsReachThePage() {
        val a = Host.start().get()
        // Only levels 10, 15, 60 and 80 reach the page; 5, 20 and 40 send no event.
        for (level in listOf(5, 10, 15, 20, 40, 60, 80)) a.onTrimMemory(level)
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/usb")))
        Host.run(50)
        assertEquals(listOf("\"trim\",\"10\")", "\"trim\",\"15\")", "\"trim\",\"60\")", "\"trim\",\"80\")", "\"storage\",\"android.intent.action.MEDIA_MOUNTED\")"),
            Host.events().filter { it.startsWith("\"trim\"") || it.startsWith("\"storage\"") })
    }

    /**
     * Calls the client's onRenderProcessGone with a detail whose didCrash is crashed. The result
     * is whether the app handled the loss.
     */
    private fun gone(a: MainActivity, crashed: Boolean) = shadowOf(Host.web(a)).webViewClient.onRenderProcessGone(Host.web(a), object : RenderProcessGoneDetail() {
        override fun didCrash() = crashed
        override fun rendererPriorityAtExit() = 0
    })

    @Test
    fun aLostRendererIsNotedAndRecreatesOnceAMinute() {
        // Moves the clock forward first, so the first loss is not treated as coming within a
        // minute of an earlier one.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        val c = Host.start()
        val first = c.get()
        assertTrue(gone(first, false))
        Host.run(50)
        // A loss without a crash is noted as the system closing the page for memory.
        assertTrue(notes().getJSONObject(notes().length() - 1).getString("code").startsWith("page closed by the system (memory)"))
        val again = c.get()
        assertTrue(again !== first && !first.isFinishing)
        // restored() is true once for the recreated activity and false after that.
        assertTrue(Host.bridge(again).restored()); assertFalse(Host.bridge(again).restored())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(45))
        // A second loss 45 seconds later is not recreated, and the activity finishes instead.
        gone(again, true)
        assertTrue(again.isFinishing)
        assertFalse(Host.bridge(again).restored())
    }

    @Test
    fun storedNotesArePostedThreeSecondsAfterStartAndDroppedWhenShipped() {
        val posted = ArrayList<String>()
        val s = Host.serve("/api/diag" to { x -> posted.add(x.requestBody.readBytes().decodeToString()); x.reply(200) })
        Crash.note(app, "first"); Crash.note(app, "second")
        Host.start("server" to Host.url(s))
        // Notes are posted 3 seconds after start, and they are removed only once the server
        // accepts them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertTrue(Host.until { notes().length() == 0 })
        assertEquals(2, posted.size)
        // Each post carries the note's code and a "v" field made of the app version and the store
        // name.
        assertTrue(posted[0].contains("\"code\":\"first ") && posted[0].contains("\"v\":\"1.0.34 direct\""))
        s.stop(0)
    }

    @Test
    fun aFailingServerKeepsTheNotesAndCrashesAreNotedBeforeThePreviousHandler() {
        val s = Host.serve("/api/diag" to { x -> x.reply(500) })
        Crash.note(app, "kept")
        Crash.send(app, Host.url(s))
        // An answer of 500 keeps the note for a later try.
        Host.run(1000)
        assertEquals(1, notes().length())
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var seen = -1
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> seen = notes().length() }
        // The installed handler writes its note before it calls the previous handler, which then
        // counts two notes.
        Crash.install(app)
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("bad http://h/x?k=1 at"))
        Thread.setDefaultUncaughtExceptionHandler(before)
        assertEquals(2, seen)
        // URLs in the message are replaced by <url>, and the note ends with the throwing file and
        // line.
        assertTrue(notes().getJSONObject(1).getString("code").startsWith("app crash: IllegalStateException: bad <url> at @ ActivityTest.kt:"))
        s.stop(0)
    }

    @Test
    fun theRestOfTheBridge() {
        val a = Host.start().get()
        val n = Host.bridge(a)
        // A look-alike host and a plain http link start nothing; only the https link on the exact
        // host opens.
        n.openUrl("https://streamhub.example.evil/x"); n.openUrl("http://streamhub.example/"); Host.run(50)
        assertNull(shadowOf(a).nextStartedActivity)
        n.openUrl("https://streamhub.example/help"); Host.run(50)
        assertEquals(Uri.parse("https://streamhub.example/help"), shadowOf(a).nextStartedActivity.data)
        // The screen name is cut to 40 characters in each note's "d" field.
        n.where("s".repeat(45))
        Crash.note(a, "x")
        assertTrue(notes().getJSONObject(0).getString("d").startsWith("screen=${"s".repeat(40)} up="))
        // Store name, app version and recording support as the page reads them.
        assertEquals(listOf("direct", "1.0.34", true), listOf(n.storeName(), n.apkVer(), n.canRec()))
        n.exit(); Host.run(50)
        assertTrue(a.isFinishing)
    }
}
