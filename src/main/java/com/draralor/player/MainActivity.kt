/*
 * Shows a full-screen WebView page over an ExoPlayer view and links the two. The page drives
 * playback, video placement, recordings and downloads through the Bridge JavaScript interface. The
 * activity pushes events such as ready, playing, error, key, storage and trim back through
 * window.__gn callbacks. Player requests and the page's /p proxy both take per-host headers from
 * Hdrs. pos, dur, live and itemHost are written on the main thread and read from the bridge's
 * thread, hence @Volatile. Player and view work is posted to the main Handler.
 */
package com.draralor.player

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.webkit.WebViewAssetLoader

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Virtual host whose requests are answered in shouldInterceptRequest: bundled assets, the update
 * page, and the /p proxy.
 */
private const val ASSETS = "appassets.androidplatform.net"

class MainActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var player: ExoPlayer
    private lateinit var video: PlayerView
    private lateinit var web: WebView
    private lateinit var hls: HlsMediaSource.Factory
    private lateinit var msf: DefaultMediaSourceFactory
    /**
     * Set in onStop so onStart resumes only if playback had been requested.
     */
    private var resumeOnStart = false

    // Position and duration for the JS bridge, refreshed on the main thread; dur < 0 while unknown.

    @Volatile
    private var pos = 0L

    @Volatile
    private var dur = -1L
    @Volatile
    private var live = false
    /**
     * Host of the URL given to open. It is passed to Hdrs.stream as the origin, so segment hosts
     * without their own entry borrow its user agent. It is null when the URI cannot be parsed, and
     * may be null for file URIs.
     */
    @Volatile
    private var itemHost: String? = null
    // Plain http(s) URL loaded as progressive media, or null for m3u8 / file: / records. If its
    // container can't be parsed, it is retried once as HLS.
    private var asPlain: String? = null

    // Times of recent behind-live-window recoveries (seek to the default position and prepare
    // again). Three tries per minute, max.
    private val behind = ArrayList<Long>()

    /**
     * The store's callback posts to the main thread before calling evaluateJavascript. The JSON is
     * passed as a quoted JS string.
     */
    private val store: Store by lazy { Store(this) { json -> main.post { web.evaluateJavascript("window.__gnStore&&__gnStore(" + JSONObject.quote(json) + ")", null) } } }
    private val ota: Ota by lazy { Ota(this) }

    /**
     * Used as the load error policy for both the HLS and the default media source factories.
     */
    private val refusals = Refusals()
    /**
     * Maps /assets/ paths onto the APK's bundled assets.
     */
    private val assetLoader: WebViewAssetLoader by lazy { WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build() }

    // Default WebView user agent, used for proxied requests.
    private val ua: String by lazy { WebSettings.getDefaultUserAgent(this) }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        Crash.install(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()

        // Media requests carry the headers Hdrs gives for their host, plus the WebView user agent if those set none.
        val ua = WebSettings.getDefaultUserAgent(this)
        val net = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(10000).setReadTimeoutMs(10000)
        // Headers are chosen per request by that request's own host, with the opened item's host
        // as fallback. The WebView user agent is added when Hdrs supplies no User-Agent. Example:
        // if the item host has only X-User-Agent, segments get X-User-Agent plus the WebView user
        // agent.
        val resolving = ResolvingDataSource.Factory(net) { spec -> val h = Hdrs.stream(spec.uri.host, itemHost, false); spec.withAdditionalHeaders(if (h.containsKey("User-Agent")) h else h + ("User-Agent" to ua)) }
        val src = DefaultDataSource.Factory(this, resolving)

        // The TS flag lets streams start on non-IDR keyframes. The true argument exposes CEA-608
        // captions when the playlist declares none.
        hls = HlsMediaSource.Factory(src)
            .setExtractorFactory(DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true))
            .setLoadErrorHandlingPolicy(refusals)
        // The same TS flag is applied to progressive media, so plain .ts URLs parse the same way
        // as HLS segments.
        msf = DefaultMediaSourceFactory(src, DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES)).setLoadErrorHandlingPolicy(refusals)

        // On low-RAM devices the buffer is capped; other devices keep the default.
        val lowRam = Crash.lowRam(this)
        player = ExoPlayer.Builder(this).setMediaSourceFactory(msf).apply {
            if (lowRam) {
                // Buffers are min 30 s and max 30 s, 2.5 s before playback starts, 5 s after a
                // rebuffer, and the byte target is 32 MiB.
                setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(30000, 30000, 2500, 5000).setTargetBufferBytes(32 * 1024 * 1024).build())
            }
        }.build()
        Crash.created = SystemClock.elapsedRealtime()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                when (s) {
                    // C.TIME_UNSET is turned into -1 for the page.
                    Player.STATE_READY -> { val d = player.duration; dur = if (d == C.TIME_UNSET) -1L else d; live = player.isCurrentMediaItemLive; emit("ready") }
                    Player.STATE_ENDED -> emit("ended")
                }
            }

            override fun onIsPlayingChanged(p: Boolean) {
                if (p) emit("playing")
            }

            override fun onPlayerError(e: PlaybackException) {
                // Entries older than 60 s are pruned, then up to three recoveries are allowed.
                // Example: errors at 0, 10 and 20 s recover, and the one at 30 s is reported. At
                // 61 s the 0 s entry is gone, so it recovers again.
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    val now = SystemClock.elapsedRealtime()
                    behind.removeAll { now - it > 60_000 }
                    if (behind.size < 3) {
                        behind.add(now); player.seekToDefaultPosition(); player.prepare(); return
                    }
                }
                // A plain URL whose container couldn't be parsed: reload it as HLS.
                asPlain?.let { u ->
                    if (e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED || e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED) {
                        // asPlain is cleared before retrying, so a second parse failure as HLS is
                        // reported instead of looping. playWhenReady is carried over.
                        asPlain = null; val play = player.playWhenReady
                        val mi = MediaItem.Builder().setUri(u).setMimeType(MimeTypes.APPLICATION_M3U8).build()
                        player.setMediaSource(hls.createMediaSource(mi)); player.playWhenReady = play; player.prepare(); return
                    }
                }
                // For HTTP status failures, the code and the URL's last path segment are appended,
                // e.g. "ERROR_CODE_IO_BAD_HTTP_STATUS 404 index.m3u8".
                val code = (e.cause as? HttpDataSource.InvalidResponseCodeException)?.let { " ${it.responseCode} ${it.dataSpec.uri.lastPathSegment ?: ""}" } ?: ""
                emit("error", "${e.errorCodeName}$code")
            }
        })
        // Poll the playback position for Bridge.time().
        main.post(object : Runnable {
            // Re-posts itself every 250 ms until onDestroy clears the Handler. The bridge reads
            // this cached value instead of touching the player off the main thread.
            override fun run() { pos = player.currentPosition; main.postDelayed(this, 250L) }
        })

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // Fixed to LTR so the page's left and top margins from rect mean the same in every
            // locale.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        video = PlayerView(this).apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setShutterBackgroundColor(Color.BLACK)
            player = this@MainActivity.player
            // Starts 0x0 and invisible. openNow shows it and rect sizes and places it.
            visibility = View.INVISIBLE
        }
        root.addView(video, FrameLayout.LayoutParams(0, 0))

        web = WebView(this).apply {
            // Transparent so the video below shows through the page.
            setBackgroundColor(Color.TRANSPARENT)
            settings.apply {
                javaScriptEnabled = true; domStorageEnabled = true; mediaPlaybackRequiresUserGesture = false
                textZoom = 100; setSupportZoom(false); allowFileAccess = false; allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse? {
                    val u = r.url
                    // Other hosts return null, so the WebView loads them itself.
                    if (u.host != ASSETS) return null
                    // shouldInterceptRequest runs off the main thread, so the blocking proxy fetch
                    // happens there.
                    if (u.path == "/p") return proxy(u.getQueryParameter("url"), r.method)
                    // ota.page() also marks the served version as pending (see Ota).
                    if (u.path == "/assets/index.html") ota.page()?.let {
                        // An updated page, when one has been downloaded, replaces the bundled one.
                        return WebResourceResponse("text/html", "utf-8", 200, "OK", mapOf("Cache-Control" to "no-store"), it.inputStream())
                    }
                    return assetLoader.shouldInterceptRequest(u)
                }

                override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail): Boolean {
                    // Note the loss and recreate the activity; a second loss within a minute finishes it instead.
                    val kind = if (d.didCrash()) "page crashed" else "page closed by the system (memory)"
                    // Adds the video height and the buffered seconds to the note.
                    val h = player.videoFormat?.height ?: 0
                    val buf = player.totalBufferedDuration / 1000
                    Crash.note(this@MainActivity, kind, "prio=${d.rendererPriorityAtExit()} h=$h buf=${buf}s")
                    (v.parent as? ViewGroup)?.removeView(v)
                    v.destroy()
                    val now = SystemClock.elapsedRealtime()
                    // Two renderer losses less than 60 s apart end the activity instead of
                    // recreating it again.
                    val quick = now - Crash.lastGone < 60_000
                    Crash.lastGone = now
                    // true only for a system kill. Bridge.restored reads and clears it.
                    Crash.restored = !d.didCrash()
                    if (quick) finish() else recreate()
                    return true
                }
            }
            addJavascriptInterface(Bridge(), "GridlineNative")
            // Reading the lazy property builds the Store now, before the page can call into it.
            @Suppress("UNUSED_VARIABLE") val s = store // create the store before the page loads
            isFocusable = true; isFocusableInTouchMode = true
        }
        root.addView(web, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)

        WebView.setWebContentsDebuggingEnabled(false)
        // Loaded through the asset host, so shouldInterceptRequest can serve either the bundled
        // page or the updated one.
        web.loadUrl("https://$ASSETS/assets/index.html")
        web.requestFocus()
        // Check for a page update once start-up is over.
        main.postDelayed({ checkOta() }, 20_000)

        // Hand the server stored by the page to Crash.send.
        main.postDelayed({
            // The callback receives the result JSON-encoded, so JSONTokener decodes it back to a
            // string. An empty value or one not starting with "http" falls back to DEFAULT_SERVER.
            web.evaluateJavascript("(function(){try{return localStorage.getItem('server')||''}catch(e){return ''}})()") { raw ->
                val s = try { JSONTokener(raw).nextValue() as? String } catch (e: Exception) { null }
                val origin = if (s != null && s.startsWith("http")) s else DEFAULT_SERVER
                Crash.send(this, origin)
            }
        }, 3000)

        // Tell the page about storage being mounted, unmounted or removed.
        val sf = IntentFilter()
        // These broadcasts carry file: data URIs, so without the file scheme below the filter
        // would match none of them.
        for (a in listOf(Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_EJECT, Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_BAD_REMOVAL)) sf.addAction(a)
        sf.addDataScheme("file")
        // API 33+ requires an export flag; registration failures are ignored.
        try { if (Build.VERSION.SDK_INT >= 33) registerReceiver(mediaRx, sf, Context.RECEIVER_NOT_EXPORTED) else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(mediaRx, sf) } catch (e: Exception) {}
    }

    // Registered in onCreate, unregistered in onDestroy.
    private val mediaRx = object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { emit("storage", i.action ?: "") } }

    // Reads device, server and dev flag from the page's storage; no update check in dev mode.
    private fun checkOta() {
        // The script returns a JSON array as a string, and the callback gets that string
        // JSON-quoted. Hence the two decoding steps on the next line.
        web.evaluateJavascript("(function(){try{var L=localStorage;return JSON.stringify([L.getItem('device'),L.getItem('server'),L.getItem('dev')])}catch(e){return ''}})()") { raw ->
            val a = try { JSONArray(JSONTokener(raw).nextValue() as String) } catch (e: Exception) { JSONArray() }
            if (a.optString(2) == "1") return@evaluateJavascript
            val d = try { JSONObject(a.optString(0)) } catch (e: Exception) { JSONObject() }
            // A missing key arrives as JSON null, which optString turns into the text "null". Both
            // that and "" fall back to DEFAULT_SERVER.
            val s = a.optString(1).let { it.ifEmpty { null }?.takeUnless { it == "null" } } ?: DEFAULT_SERVER
            // ota.check blocks on network I/O, so it runs on its own thread.
            Thread { ota.check(s, d.optString("id"), d.optString("secret")) }.start()
        }
    }

    // True if any address the host resolves to is local or private.
    private fun home(host: String): Boolean = try { InetAddress.getAllByName(host).any { local(it) } } catch (e: Exception) { false }

    private fun local(a: InetAddress): Boolean {
        val b = a.address
        // IPv4-mapped or IPv4-compatible IPv6: check the embedded IPv4 address.
        if (b.size == 16) {
            val hi = (0..9).all { b[it].toInt() == 0 }
            if (hi && b[10] == b[11] && (b[10].toInt() == 0 || b[10].toInt() == -1)) return local(InetAddress.getByAddress(b.copyOfRange(12, 16)))
        }
        // Bytes are masked to unsigned 0..255.
        val a0 = b[0].toInt() and 0xff
        val a1 = b[1].toInt() and 0xff
        return a.isAnyLocalAddress || (a.isLoopbackAddress || a.isLinkLocalAddress || a.isSiteLocalAddress || a.isMulticastAddress ||
            (b.size == 4 && (a0 == 0 || (a0 == 100 && a1 in 64..127))) || // 0.0.0.0/8 and carrier-grade NAT 100.64.0.0/10
            (b.size == 16 && (a0 and 0xfe) == 0xfc)) // fc00::/7 unique local
    }

    // Fetches a GET for the page. Redirects are followed by hand, at most five, and every hop
    // to a local or private host is refused.
    private fun proxy(target: String?, method: String): WebResourceResponse {
        // Every error has an empty body and is not cached.
        fun err(code: Int, reason: String) = WebResourceResponse("text/plain", "utf-8", code, reason, mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0)))
        // Only GET requests with an http(s) URL are proxied; anything else gets 400.
        if (target == null || method != "GET" || !(target.startsWith("http://") || target.startsWith("https://"))) return err(400, "Bad Request")
        return try {
            var url = URL(target); var hops = 0; var https = false
            val host = url.host
            var c: HttpURLConnection
            while (true) {
                // Runs on every hop before connecting, so a redirect to a local address also gets
                // 403. Resolution failures count as not local.
                if (home(url.host)) return err(403, "Forbidden")
                c = (url.openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false; connectTimeout = 15000; readTimeout = 30000 }
                // The first URL's host is the header fallback. Credentials are dropped on an http
                // hop after an https hop.
                Hdrs.applyApi(c, url, https && url.protocol == "http", ua, host)
                val code = c.responseCode
                val loc = c.getHeaderField("Location")
                // Same stop rule as relink: five redirects are followed, and a sixth 3xx response
                // goes to the page.
                if (code !in 300..399 || loc == null || hops++ >= 5) break
                // Remember whether an https hop has been passed, for a later hop down to http.
                https = https || url.protocol == "https"
                url = URL(url, loc); c.disconnect()
            }
            val code = c.responseCode
            val ct = (c.contentType ?: "application/octet-stream").split(";")
            // Example: "text/html; charset=ISO-8859-1" gives MIME text/html and charset
            // ISO-8859-1; the default is utf-8.
            val charset = ct.drop(1).map { it.trim() }.firstOrNull { it.startsWith("charset=", true) }?.substringAfter('=') ?: "utf-8"
            // Error statuses use errorStream, and an empty body when it is null.
            val stream = if (code >= 400) c.errorStream ?: ByteArrayInputStream(ByteArray(0)) else c.inputStream
            // WebResourceResponse rejects an empty reason phrase, so "OK" fills in.
            val reason = c.responseMessage?.takeIf { it.isNotBlank() } ?: "OK"
            WebResourceResponse(ct[0].trim(), charset, code, reason,
                // Final URL after redirects.
                mapOf("Cache-Control" to "no-store", "X-Final-Url" to url.toString()), stream)
        } catch (e: Exception) {
            // Any failure, such as a timeout, a bad URL or a refused connection, becomes 502.
            err(502, "Bad Gateway")
        }
    }

    private fun emit(type: String, arg: String = "") {
        // Posting lets emit be called from any thread. Both arguments are quoted as JS strings.
        main.post { web.evaluateJavascript("window.__gn&&__gn(" + JSONObject.quote(type) + "," + JSONObject.quote(arg) + ")", null) }
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val k = when (e.keyCode) {
            KeyEvent.KEYCODE_BACK -> "BACK"
            KeyEvent.KEYCODE_HEADSETHOOK -> "PLAYPAUSE"
            KeyEvent.KEYCODE_ESCAPE -> "BACK"
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "PLAYPAUSE"
            KeyEvent.KEYCODE_MEDIA_STOP -> "STOP"
            KeyEvent.KEYCODE_MEDIA_REWIND -> "REW"
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "FF"
            KeyEvent.KEYCODE_MEDIA_PLAY -> "PLAY"
            KeyEvent.KEYCODE_MEDIA_PAUSE -> "PAUSE"
            KeyEvent.KEYCODE_CHANNEL_UP -> "PU"
            KeyEvent.KEYCODE_CHANNEL_DOWN -> "PD"
            else -> return super.dispatchKeyEvent(e)
        }
        // Any action other than ACTION_DOWN is reported as keyup. The handled keys are consumed,
        // so Back does not close the activity; the page decides through exit().
        val t = if (e.action == KeyEvent.ACTION_DOWN) "keydown" else "keyup"
        // k and t come only from the fixed strings above.
        web.evaluateJavascript("window.__gnKey&&__gnKey('$k','$t')", null)
        return true
    }

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        // Sticky immersive mode: swiping shows the bars briefly. They are hidden again whenever
        // the window regains focus.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Reports RUNNING_LOW, RUNNING_CRITICAL and levels from MODERATE up (MODERATE, COMPLETE).
        // RUNNING_MODERATE, UI_HIDDEN and BACKGROUND are not reported.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL || level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            emit("trim", level.toString())
        }
    }

    override fun onStop() {
        super.onStop()
        // The request is stored before pausing so onStart can restore it.
        resumeOnStart = player.playWhenReady
        player.playWhenReady = false
        emit("pause")
        web.onPause()
    }

    override fun onStart() {
        super.onStart()
        web.onResume()
        if (resumeOnStart) player.playWhenReady = true
    }

    override fun onDestroy() {
        try { unregisterReceiver(mediaRx) } catch (e: Exception) {}
        // Stops the position poll and any queued posts before the player and WebView are released.
        main.removeCallbacksAndMessages(null)
        store.end()
        player.release()
        web.destroy()
        super.onDestroy()
    }

    /**
     * Its methods run on a JavaScript bridge thread, not the main thread. Anything touching the
     * player or views is posted. Getters return the volatile caches.
     */
    inner class Bridge {
        @JavascriptInterface
        fun open(url: String) {
            main.post {
                // A failure is reported to the page as an error event naming the exception class.
                try { openNow(url) } catch (e: Exception) { emit("error", "open " + e.javaClass.simpleName) }
            }
        }

        private fun openNow(url: String) {
            // Clears the previous item's state so the page never sees its position or duration.
            pos = 0L; dur = -1L; live = false; asPlain = null
            itemHost = try { Uri.parse(url).host } catch (e: Exception) { null }
            player.stop(); player.clearMediaItems()
            if (url.startsWith("gridrec:")) {
                // A "gridrec:" URL is followed by a recording id. Its files are played back to
                // back.
                val files = RecordService.get(this@MainActivity, url.substring(8))?.let { RecordService.files(it) } ?: emptyList()
                val b = ConcatenatingMediaSource2.Builder().setMediaSourceFactory(msf)
                // The second argument is a placeholder duration in ms: file size / 500, at least
                // 1000. Example: a 10,000,000-byte file gives 20000 ms.
                for (f in files) b.add(MediaItem.fromUri(Uri.fromFile(f)), maxOf(1000L, f.length() / 500))
                if (files.isNotEmpty()) player.setMediaSource(b.build())
            } else {
                // Any case-insensitive "m3u8" in the URL, including in the query, selects HLS.
                val isHls = url.contains("m3u8", true)
                val mb = MediaItem.Builder().setUri(url)
                if (isHls) mb.setMimeType(MimeTypes.APPLICATION_M3U8)
                val item = mb.build()
                if (isHls) player.setMediaSource(hls.createMediaSource(item)) else player.setMediaItem(item)
                // Only non-HLS http(s) URLs are armed for the HLS retry in onPlayerError.
                asPlain = if (isHls || !(url.startsWith("http://") || url.startsWith("https://"))) null else url
            }
            // Prepared paused; the page starts playback with play().
            player.playWhenReady = false
            player.prepare()
            video.visibility = View.VISIBLE
        }

        @JavascriptInterface
        fun stop() {
            main.post { player.stop(); player.clearMediaItems(); video.visibility = View.INVISIBLE }
        }

        @JavascriptInterface
        fun play() {
            main.post { player.playWhenReady = true }
        }

        @JavascriptInterface
        fun pause() {
            main.post { player.playWhenReady = false }
        }

        @JavascriptInterface
        fun seek(ms: Long) {
            main.post { player.seekTo(ms) }
        }

        @JavascriptInterface
        fun time(): Long = pos

        @JavascriptInterface
        fun duration(): Long = dur

        @JavascriptInterface
        fun live(): Boolean = live

        @JavascriptInterface
        fun rect(x: Int, y: Int, w: Int, h: Int) {
            main.post {
                val lp = video.layoutParams as FrameLayout.LayoutParams
                lp.gravity = Gravity.TOP or Gravity.LEFT
                lp.leftMargin = x; lp.topMargin = y
                // Width and height are at least 1 px. Values are taken as given, in view pixels.
                lp.width = maxOf(1, w); lp.height = maxOf(1, h)
                video.layoutParams = lp
            }
        }

        @JavascriptInterface
        fun storeName(): String = BuildConfig.STORE

        @JavascriptInterface
        fun apkVer(): String = BuildConfig.VERSION_NAME

        @JavascriptInterface
        fun storeReady(): Boolean = store.ready()

        @JavascriptInterface
        fun storePrice(): String = store.price()

        @JavascriptInterface
        fun storeBuy(ref: String) {
            // Only exactly 64 lowercase hex characters are passed on.
            if (Regex("[0-9a-f]{64}").matches(ref)) store.buy(ref)
        }

        @JavascriptInterface
        fun storeRestore() {
            store.restore()
        }

        // Accepts 1..500 printable, non-space ASCII characters.
        @JavascriptInterface
        fun storeDone(token: String) {
            if (token.length in 1..500 && token.all { it in '!'..'~' }) store.done(token)
        }

        @JavascriptInterface
        fun deviceId(): String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""

        @JavascriptInterface
        fun exit() {
            main.post { finish() }
        }

        @JavascriptInterface
        fun otaUp(v: String) {
            ota.up(v)
        }

        @JavascriptInterface
        fun where(s: String) {
            // Kept to at most 40 characters.
            Crash.screen = s.take(40)
        }

        @JavascriptInterface
        fun restored(): Boolean {
            // Read-and-clear: only the first call after a restore returns true.
            val r = Crash.restored
            Crash.restored = false
            return r
        }

        @JavascriptInterface
        fun openUrl(url: String) {
            // Only URLs under one fixed https prefix are opened, in whatever app handles them.
            if (!url.startsWith("https://streamhub.example/")) return
            main.post {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) {}
            }
        }

        @JavascriptInterface
        fun hdrs(json: String) {
            Hdrs.set(json)
        }

        /**
         * The "relink:" prefix is passed on to RecordService as part of the URL.
         */
        private fun jobUrl(u: String): Boolean =
            u.startsWith("http://") || u.startsWith("https://") || u.startsWith("relink:http://") || u.startsWith("relink:https://")

        @JavascriptInterface
        fun recStart(url: String, endMs: Long, title: String, chName: String): String {
            // endMs is wall-clock milliseconds and must be in the future.
            if (canRec() && jobUrl(url) && endMs > System.currentTimeMillis()) {
                val job = JSONObject().put("title", title).put("ch", chName).put("end", endMs).put("state", "rec")
                val id = RecordService.add(this@MainActivity, "rec", job)
                // An empty id means the job was not added, and "" is also what invalid input
                // returns.
                if (id.isEmpty()) return ""
                val i = Intent(this@MainActivity, RecordService::class.java).setAction("start")
                    .putExtra("id", id).putExtra("url", url).putExtra("end", endMs).putExtra("title", title)
                go(i)
                return id
            }
            return ""
        }

        // Starts the record service on the main thread; a job whose service can't start is dropped.
        private fun go(i: Intent): Boolean = main.post {
            if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 1)
            }
            try {
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(i) else startService(i)
            } catch (e: Exception) {
                i.getStringExtra("id")?.let { RecordService.dropped(this@MainActivity, it) }
            }
        }

        @JavascriptInterface
        fun recStop(id: String) {
            main.post {
                try {
                    startService(Intent(this@MainActivity, RecordService::class.java).setAction("stop").putExtra("id", id))
                } catch (e: Exception) {}
            }
        }

        @JavascriptInterface
        fun recList(): String = RecordService.list(this@MainActivity).toString()

        @JavascriptInterface
        fun recFile(id: String): String {
            val job = RecordService.get(this@MainActivity, id) ?: return ""
            val files = RecordService.files(job)
            if (files.isEmpty()) return ""
            if (!files.all { it.exists() }) return ""
            return if (files.size > 1) "gridrec:$id" else Uri.fromFile(files[0]).toString()
        }

        @JavascriptInterface
        fun recDelete(id: String) {
            // The job is stopped before its entry is removed.
            recStop(id)
            RecordService.remove(this@MainActivity, id)
        }

        @JavascriptInterface
        fun recRoom(): Long = maxOf(0L, RecordService.free(RecordService.chosen(this@MainActivity).first))

        @JavascriptInterface
        fun storeList(): String = if (canRec()) RecordService.storeJson(this@MainActivity) else ""

        @JavascriptInterface
        fun storeSet(id: String): Boolean = canRec() && RecordService.choose(this@MainActivity, id)

        @JavascriptInterface
        fun dlStart(url: String, title: String, key: String, ext: String): String {
            if (canRec() && jobUrl(url)) {
                // After lowercasing, the extension must be 2–4 letters or digits, else mp4. Title
                // and key are cut to 200 and 300 characters.
                val e = ext.lowercase(Locale.ROOT).takeIf { Regex("[a-z0-9]{2,4}").matches(it) } ?: "mp4"
                val job = JSONObject().put("title", title.take(200)).put("key", key.take(300)).put("url", url).put("ext", e).put("state", "queued")
                val id = RecordService.add(this@MainActivity, "dl", job)
                if (id.isNotEmpty()) {
                    val i = Intent(this@MainActivity, RecordService::class.java).setAction("dl")
                        .putExtra("id", id).putExtra("title", title)
                    go(i)
                }
                // Returns "" when the job could not be added.
                return id
            }
            return ""
        }

        @JavascriptInterface
        fun dlResume(id: String): Boolean {
            val job = RecordService.get(this@MainActivity, id) ?: return false
            // Only unfinished download jobs are re-queued; recordings and finished downloads
            // return false.
            if (job.optString("kind") == "dl" && job.optString("state") != "done") {
                RecordService.update(this@MainActivity, id) { it.put("state", "queued") }
                val i = Intent(this@MainActivity, RecordService::class.java).setAction("dl")
                    .putExtra("id", id).putExtra("title", job.optString("title"))
                go(i)
                return true
            }
            return false
        }

        @JavascriptInterface
        fun canRec(): Boolean = true

        @JavascriptInterface
        fun dbgStore(partMax: Long, fat: Boolean) {}
    }

    companion object {
        /**
         * Used when the page has no server stored.
         */
        private const val DEFAULT_SERVER = "https://streamhub.example"
    }
}
