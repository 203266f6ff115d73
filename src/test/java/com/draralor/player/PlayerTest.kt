package com.draralor.player

import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.draralor.player.Host.reply
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Jobs 1 to 3: the start, playback and its recovery.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPage::class])
class PlayerTest {
    @Test
    fun startServesTheBundledPageAndRegistersTheBridge() {
        val a = Host.start().get()
        val web = Host.web(a)
        assertNotNull(Host.bridge(a))
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(web).lastLoadedUrl)
        val r = Host.get(web, shadowOf(web).lastLoadedUrl)!!
        assertTrue(r.statusCode == 0 || r.statusCode == 200)
        assertEquals("text/html", r.mimeType)
        assertTrue(r.data.readBytes().decodeToString().contains("<meta name=\"version\" content=\"1.0.34\">"))
    }

    @Test
    fun playsSeeksAndStops() {
        val s = Host.serve("/a.wav" to { x -> x.reply(200, Host.wav(2000), "audio/wav") })
        val a = Host.start().get()
        val n = Host.bridge(a)
        n.open(Host.url(s) + "/a.wav")
        assertTrue(Host.until { "\"ready\",\"\")" in Host.events() })
        assertEquals(2000L, n.duration()); assertEquals(false, n.live())
        n.play()
        assertTrue(Host.until { "\"playing\",\"\")" in Host.events() })
        n.pause(); n.seek(1500); Host.run(600)
        assertEquals(1500L, n.time())
        val video = Host.field(a, "video") as View
        assertEquals(View.VISIBLE, video.visibility)
        n.rect(10, 20, -5, 0); Host.run(100)
        val lp = video.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(10, 20, 1, 1), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
        n.stop(); Host.run(100)
        assertEquals(View.INVISIBLE, video.visibility)
        s.stop(0)
    }

    @Test
    fun plainUrlServingHlsIsRetriedAsHlsAndErrorsNameStatusAndSegment() {
        var lists = 0
        val s = Host.serve(
            "/live" to { x -> lists++; x.reply(200, "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg1.ts\n#EXT-X-ENDLIST\n".toByteArray(), "text/plain") },
            "/seg1.ts" to { x -> x.reply(404) })
        val n = Host.bridge(Host.start().get())
        n.open(Host.url(s) + "/live")
        assertTrue(Host.until { Host.events().any { it.startsWith("\"error\"") } })
        assertEquals(2, lists)
        assertEquals(listOf("\"error\",\"ERROR_CODE_IO_BAD_HTTP_STATUS 404 seg1.ts\")"), Host.events().filter { it.startsWith("\"error\"") })
        s.stop(0)
    }

    @Test
    fun refusalsEndRetriesOnRefusedStatusesAndOnASecondNotFound() {
        fun delay(code: Int, count: Int): Long {
            val e = HttpDataSource.InvalidResponseCodeException(code, null, null, emptyMap(), DataSpec.Builder().setUri("http://h/x").build(), ByteArray(0))
            val info = LoadErrorHandlingPolicy.LoadErrorInfo(LoadEventInfo(0, DataSpec.Builder().setUri("http://h/x").build(), 0), MediaLoadData(C.DATA_TYPE_MEDIA), e, count)
            return Refusals().getRetryDelayMsFor(info)
        }
        for (code in listOf(401, 403, 451, 509)) assertEquals(C.TIME_UNSET, delay(code, 1))
        for (code in listOf(404, 410)) { assertTrue(delay(code, 1) != C.TIME_UNSET); assertEquals(C.TIME_UNSET, delay(code, 2)) }
        assertTrue(delay(500, 3) != C.TIME_UNSET)
    }
}
