/*
 * Tests Ota's signed page updates. An offer is JSON with a version, an optional minimum app
 * version, the page html and an ECDSA signature over the store name, version, min and html joined
 * by newlines. An accepted offer is saved as ota.json in the files dir and served as index.html on
 * the next start, and the tests check which offers are refused and when the saved page is dropped.
 */
package com.draralor.player

import android.content.Context
import android.os.Looper
import com.draralor.player.Host.reply
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Duration
import java.util.Base64
import org.json.JSONObject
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

// Job 9: signed page updates.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPage::class])
class OtaTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val saved get() = File(app.filesDir, "ota.json")

    // An offer signed with the stand-in's key, as the update server makes it.
    private fun offer(v: String, min: String = "", html: String = "<title>page $v</title>"): String {
        // The PKCS#8 private key is read as base64 from the stubs folder.
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(File("stubs/ota-key.pk8.b64").readText().trim())))
        // The signed text is "direct", the version, the minimum and the html, joined by newlines.
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(key); update("direct\n$v\n$min\n$html".toByteArray()); sign() }
        return JSONObject().put("v", v).put("min", min).put("html", html).put("sig", Base64.getEncoder().encodeToString(sig)).toString()
    }

    /**
     * The page the WebView would load as index.html.
     */
    private fun served(a: MainActivity) = Host.get(Host.web(a), "https://appassets.androidplatform.net/assets/index.html")!!.data.readBytes().decodeToString()

    @Test
    fun aSignedNewerPageIsStoredAfterTwentySecondsAndServedOnTheNextStart() {
        var query = ""
        val s = Host.serve("/api/ota" to { x -> query = x.requestURI.query; x.reply(200, offer("1.0.40").toByteArray(), "application/json") })
        Host.start("server" to Host.url(s) + "/")
        // The check runs 20 seconds after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(Host.until { saved.exists() })
        // The query names the store, the app version and the page version.
        assertEquals("store=direct&pkg=1.0.34&page=1.0.34", query)
        assertEquals("<title>page 1.0.40</title>", served(Host.start().get()))
        s.stop(0)
    }

    @Test
    fun theDevFlagSkipsTheCheck() {
        var asked = false
        val s = Host.serve("/api/ota" to { x -> asked = true; x.reply(204) })
        Host.start("server" to Host.url(s), "dev" to "1")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        Host.run(500)
        assertFalse(asked)
        s.stop(0)
    }

    @Test
    fun badNotNewerAndTooNewOffersAreRefusedAndOffOrOlderDropsThePage() {
        val ota = Ota(app)
        // Changing the html after signing breaks the signature.
        val forged = JSONObject(offer("1.0.40")).put("html", "<title>forged</title>").toString()
        // A forged offer, one for the same version and one needing a newer app are all refused.
        for (o in listOf(forged, offer("1.0.34"), offer("1.0.40", min = "1.0.35"))) ota.handle(o)
        assertFalse(saved.exists())
        ota.handle(offer("1.0.40", min = "1.0.34"))
        assertTrue(saved.exists())
        // An unsigned newer offer keeps the saved page, while one naming an older version, or
        // "off", deletes it.
        ota.handle("{\"v\":\"1.0.41\"}")
        assertTrue(saved.exists())
        ota.handle("{\"v\":\"1.0.39\"}")
        assertFalse(saved.exists())
        ota.handle(offer("1.0.40"))
        ota.handle("{\"off\":true}")
        assertFalse(saved.exists())
    }

    @Test
    fun anUnconfirmedPageIsMarkedBadAndTheBundledOneServedAgain() {
        Ota(app).handle(offer("1.0.40"))
        assertEquals("<title>page 1.0.40</title>", served(Host.start().get()))
        // The page reports version 1.0.40 through otaUp on this start.
        Host.bridge(Host.start().get()).otaUp("1.0.40")
        assertEquals("<title>page 1.0.40</title>", served(Host.start().get()))
        // A later start serves the bundled 1.0.34 page again, and the same offer is no longer
        // saved.
        assertTrue(served(Host.start().get()).contains("<meta name=\"version\" content=\"1.0.34\">"))
        Ota(app).handle(offer("1.0.40"))
        assertFalse(saved.exists())
        assertNull(Ota(app).page())
    }

    @Test
    fun newerComparesThreeNumericParts() {
        assertEquals(listOf(true, false, false, true, false, true),
            listOf(Ota.newer("1.0.10", "1.0.9"), Ota.newer("1.0.9", "1.0.10"), Ota.newer("1.0.34", "1.0.34"), Ota.newer("2", "1.9.9"), Ota.newer("1.0.34.9", "1.0.34"), Ota.newer("1.1.x", "1.0.34")))
    }
}
