/*
 * Provides the harness the app's tests run in. ShadowPage replaces WebView script evaluation, so
 * every script is kept in scripts and the activity's localStorage queries are answered from
 * storage. Host starts the activity on a fresh page, serves local HTTP routes and reaches private
 * fields for the WebView, the player and the bridge. run advances the main looper in step with
 * real time and starts any queued service intents, so both looper-posted work and service threads
 * make progress.
 */
package com.draralor.player

import android.app.Activity
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * What the start and the tests host the app in: a WebView shadow that records every script the
 * activity evaluates (ShadowWebView keeps only the last) and answers its localStorage queries from
 * [storage] as the page would, and the services the app starts, run as Android runs them.
 */
@Implements(WebView::class)
class ShadowPage : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // listener lets a test react to each script as it is sent.
        scripts.add(script); listener(script)
        if (callback == null) return
        // The activity's two queries: the server alone, or [device, server, dev] as a JSON string.
        val answer = if (script.contains("JSON.stringify")) JSONArray().put(get("device")).put(get("server")).put(get("dev")).toString()
            else storage["server"] ?: ""
        // Quoted, because evaluateJavascript hands back a JSON-encoded value.
        callback.onReceiveValue(JSONObject.quote(answer))
    }

    private fun get(k: String): Any = storage[k] ?: JSONObject.NULL

    companion object {
        /**
         * Shared by all instances and cleared by start().
         */
        val storage = HashMap<String, String?>()
        val scripts = java.util.Collections.synchronizedList(ArrayList<String>())
        var listener: (String) -> Unit = {}
    }
}

object Host {
    // A local server whose routes answer with what the test makes.
    fun serve(vararg routes: Pair<String, (HttpExchange) -> Unit>): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Route errors are swallowed and the exchange is always closed, so a failing handler shows
        // up as a missing or empty answer.
        for ((p, h) in routes) createContext(p) { x -> try { h(x) } catch (e: Exception) {} finally { x.close() } }
        executor = Executors.newCachedThreadPool(); start()
    }

    fun HttpExchange.reply(code: Int, body: ByteArray = ByteArray(0), type: String = "application/octet-stream") {
        responseHeaders.set("Content-Type", type)
        // -1 tells HttpServer there is no body, as with a 302 or a 500; otherwise the exact length
        // is announced.
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong()); responseBody.write(body)
    }

    fun url(s: HttpServer) = "http://127.0.0.1:${s.address.port}"

    // A silent 8 kHz 16-bit mono WAV of ms milliseconds.
    fun wav(ms: Int): ByteArray {
        // 8000 samples a second at 2 bytes each is 16 bytes per millisecond, so 500 ms gives 8000
        // bytes after the 44-byte header.
        val n = ms * 16
        val b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is 36 plus the data, followed by PCM format, one channel, 8000 Hz, 16000
        // bytes a second, a block of 2 and 16 bits.
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        return b.put("data".toByteArray()).putInt(n).array()
    }

    /**
     * Page events with the 18-character "window.__gn&&__gn(" prefix removed, which leaves strings
     * such as "pause","").
     */
    fun events() = ShadowPage.scripts.filter { it.startsWith("window.__gn&&__gn(") }.map { it.substring(18) }

    // Runs the app until cond holds, for at most ms.
    fun until(ms: Long = 8000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) run(50)
        // The condition is checked once more after the time runs out.
        return cond()
    }

    /**
     * Reads a private field by reflection and throws if it is null.
     */
    fun field(a: Any, name: String): Any = a.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(a)!!

    /**
     * One controller per application and service class, so later intents reach the instance
     * already created.
     */
    private val services = HashMap<Pair<Any, Class<*>>, ServiceController<out Service>>()

    // A fresh page and MainActivity set up as the launcher starts it; store is the page's localStorage.
    fun start(vararg store: Pair<String, String>): ActivityController<MainActivity> {
        // Clears the scripts and storage left over from earlier starts before the new page is set
        // up.
        ShadowPage.scripts.clear(); ShadowPage.storage.clear(); ShadowPage.storage.putAll(store)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun web(a: Activity): WebView = field(a, "web") as WebView

    /**
     * The object the activity registered on the WebView as GridlineNative.
     */
    fun bridge(a: Activity) = shadowOf(web(a)).getJavascriptInterface("GridlineNative") as MainActivity.Bridge

    // Asks the WebView's own client for url, as the WebView does for each request.
    fun get(web: WebView, url: String, method: String = "GET"): WebResourceResponse? {
        // A bare main-frame request without headers or redirect.
        val r = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(web).webViewClient.shouldInterceptRequest(web, r)
    }

    // Lets the app run for ms of real time: the main looper is idled as the clock passes.
    fun run(ms: Long) {
        val until = System.currentTimeMillis() + ms
        do {
            // Each 20 ms slept also advances the looper by 20 ms, so scheduled work and real
            // threads move at the same pace.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            services()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < until)
    }

    // Starts each service intent the app sent on one instance per service, as Android does.
    fun services() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Drains every intent the shadow application has recorded as started.
            val i: Intent = app.nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(i.component!!.className) as Class<Service>
            // create() runs only for the first intent of each class; later intents reach the
            // running instance through startCommand alone.
            val c = services.getOrPut(RuntimeEnvironment.getApplication() to cls) { Robolectric.buildService(cls, i).create() }
            c.withIntent(i).startCommand(0, 1)
        }
    }
}
