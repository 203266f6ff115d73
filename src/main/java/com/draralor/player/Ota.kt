/*
 * Replaces the bundled index.html with a signed page fetched from an update server. check asks the
 * server and hands the answer to handle. handle saves it to ota.json only if its ECDSA signature
 * checks and its version is newer than the app. page serves the saved page once on trial: it marks
 * the version pending, and the page must confirm it through up(). If the next page() call still
 * finds it pending, the version is marked bad and deleted. running reports the page version in use
 * so check can send it. page, up and handle lock the instance.
 */
package com.draralor.player

import android.content.Context
import android.util.Base64

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

import org.json.JSONException
import org.json.JSONObject

// Signed page updates delivered over the air.
class Ota(ctx: Context) {

    private val apk = BuildConfig.VERSION_NAME

    companion object {
        /**
         * Base64 X.509 EC public key that signatures are checked against in signed().
         */
        const val PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEJPg4sbZWlN4Tv3UpMuvjonfkLljGBl2SY7ZeYejGaFhe2ToJBP+gtsf7vPbettT3NmPhbX3JkYACF5YIj4IaEQ=="

        /**
         * Compares the first three dot parts numerically; non-numeric or missing parts count as 0.
         * Example: "1.10" vs "1.9.5" gives 10 > 9, so true. "1.2" vs "1.2.0" is false.
         */
        fun newer(a: String, b: String): Boolean {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until 3) if (x.getOrElse(i) { 0 } != y.getOrElse(i) { 0 })
                return x.getOrElse(i) { 0 } > y.getOrElse(i) { 0 }
            return false
        }
    }

    /**
     * Holds v, min, html and sig of the saved page.
     */
    private val saved = File(ctx.filesDir, "ota.json")
    /**
     * "pending" is the version served but not yet confirmed; "bad" is the last rejected version.
     */
    private val prefs = ctx.getSharedPreferences("ota", Context.MODE_PRIVATE)
    @Volatile var running = apk
        private set

    @Synchronized
    fun page(): ByteArray? {
        // Returns the saved page if it passes the checks, else null.
        running = apk
        val o = load() ?: return null
        val ver = o.getString("v")
        // Checked again on each load, so an app update that makes the page no longer newer also
        // drops it.
        if (!ok(o)) {
            drop(); return null
        }
        val shown = prefs.getString("pending", null)
        // A match means an earlier start served this version and up() never confirmed it. The
        // version is marked bad so it is never accepted again.
        if (shown == ver) {
            prefs.edit().putString("bad", ver).remove("pending").commit()
            drop()
            return null
        }
        // commit() writes at once, so the marker survives if the page then kills the process.
        prefs.edit().putString("pending", ver).commit()
        running = ver
        return o.getString("html").toByteArray(Charsets.UTF_8)
    }

    // Clears the stored marker when it matches v.
    fun up(v: String) {
        synchronized(this) {
            if (prefs.getString("pending", null) == v) {
                prefs.edit().remove("pending").commit()
            }
        }
    }

    fun check(server: String, id: String?, secret: String?) {
        try {
            val base = if (server.startsWith("http://") || server.startsWith("https://"))
                server.trimEnd('/') else "https://updates.example"
            // Sends the store, the app version and the running page version, URL-encoded.
            val c = (URL("$base/api/ota?store=${BuildConfig.STORE}&pkg=$apk&page=" +
                    URLEncoder.encode(running, "UTF-8"))
                    .openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 60000
                // Device headers are sent only when both id and secret are non-empty.
                if (!id.isNullOrEmpty() && !secret.isNullOrEmpty()) {
                    setRequestProperty("x-device-id", id)
                    setRequestProperty("x-device-secret", secret)
                }
            }
            try {
                if (c.responseCode == 200) {
                    handle(c.inputStream.bufferedReader().readText())
                }
            } finally {
                c.disconnect()
            }
        } catch (_: Exception) {
            // Update checks fail silently.
        }
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun handle(body: String) {
        val root = try {
            JSONObject(body)
        } catch (_: Exception) {
            return
        }
        // "off" deletes the saved page. running is unchanged until the next page() call.
        if (root.optBoolean("off")) {
            drop()
            return
        }
        val ver = root.optString("v")
        if (ver.isEmpty()) return
        val have = load()?.optString("v")

        if (root.has("html")) {
            // Store a new signed page for the next start.
            if (ver != have && ok(root)) {
                val item = JSONObject()
                    .put("v", ver)
                    .put("min", root.optString("min"))
                    .put("html", root.getString("html"))
                    .put("sig", root.getString("sig"))
                    .toString()
                saved.writeText(item)
            }
        } else if (have != null && newer(have, ver)) {
            // The saved page is newer than the one offered, so it is discarded.
            drop()
        }
    }

    private fun ok(o: JSONObject): Boolean {
        val ver = o.optString("v")
        val min = o.optString("min")
        // The page version must be newer than the app, min (if set) must not be newer than the
        // app, the version must not be marked bad, and the signature must verify.
        return newer(ver, apk) &&
            (min.isEmpty() || !newer(min, apk)) &&
            prefs.getString("bad", null) != ver &&
            signed(o)
    }

    private fun signed(o: JSONObject): Boolean = try {
        val pub = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)))
        // The signed bytes are store, v, min and html joined by newlines, in UTF-8. Any exception
        // makes the check fail.
        val data = (BuildConfig.STORE + "\n" + o.getString("v") + "\n" +
            o.optString("min") + "\n" + o.getString("html"))
            .toByteArray(Charsets.UTF_8)
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(pub); update(data)
            verify(Base64.decode(o.getString("sig"), Base64.DEFAULT))
        }
    } catch (_: Exception) {
        false
    }

    private fun load(): JSONObject? = try {
        if (saved.exists()) JSONObject(saved.readText()) else null
    } catch (_: Exception) {
        null
    }

    private fun drop() {
        saved.delete()
    }
}
