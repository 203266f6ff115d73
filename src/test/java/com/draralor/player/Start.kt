package com.draralor.player

import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's start (README): MainActivity under Robolectric, driven by lines typed on standard
 * input as the page drives it. Not a test: exec:java runs it through JUnitCore.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPage::class])
class Start {
    @Test
    fun run() {
        // -Dproxy=HOST:PORT sends the app's plain http requests through the stand-in server.
        System.getProperty("proxy")?.let { System.setProperty("http.proxyHost", it.substringBefore(':')); System.setProperty("http.proxyPort", it.substringAfter(':', "80")) }
        for (k in listOf("server", "device", "dev")) ShadowPage.storage[k] = System.getProperty(k)
        ShadowPage.listener = { println("js: $it") }
        val act = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = { Host.web(act.get()) }
        show(web(), shadowOf(web()).lastLoadedUrl)
        val lines = LinkedBlockingQueue<String>()
        Thread { System.`in`.bufferedReader().forEachLine { lines.put(it) }; lines.put("quit") }.apply { isDaemon = true }.start()
        while (true) {
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { println("activity: $it") }
            val line = lines.poll()?.trim()
            if (line == null) { Host.run(50); continue }
            val cmd = line.substringBefore(' '); val rest = line.substringAfter(' ', "")
            try {
                when (cmd) {
                    "", "#" -> {}
                    "quit" -> return
                    "wait" -> Host.run(rest.toLong())
                    "home" -> act.pause().stop()
                    "return" -> act.restart().start().resume()
                    "get" -> show(web(), rest)
                    "key" -> {
                        val k = KeyEvent.keyCodeFromString(rest)
                        val a = act.get()
                        println("down ${a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k))}, up ${a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, k))}")
                    }
                    else -> call(web(), cmd, rest)
                }
            } catch (e: Exception) {
                println("! $e")
            }
            Host.run(50)
        }
    }

    // NAME ARGS…: the bridge method with that name; the last argument takes the rest of the line.
    private fun call(web: WebView, name: String, rest: String) {
        val bridge = shadowOf(web).getJavascriptInterface("GridlineNative")
        val m = bridge.javaClass.methods.firstOrNull { it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java) }
            ?: return println("no call $name")
        val raw = if (m.parameterCount == 0) emptyList() else rest.split(' ', limit = m.parameterCount)
        val args = m.parameterTypes.mapIndexed { i, t ->
            val s = raw.getOrElse(i) { "" }
            when (t) {
                java.lang.Long.TYPE -> if (s.startsWith("+")) System.currentTimeMillis() + s.drop(1).toLong() else s.toLong()
                Integer.TYPE -> s.toInt()
                java.lang.Boolean.TYPE -> s.toBoolean()
                else -> s
            }
        }
        val r = m.invoke(bridge, *args.toTypedArray())
        if (m.returnType != Void.TYPE) println("= $r")
    }

    // What the WebView gets for url from the activity's own client.
    private fun show(web: WebView, url: String) {
        val r = Host.get(web, url) ?: return println("$url: not intercepted, the WebView loads it itself")
        val body = r.data?.readBytes()?.toString(charset(r.encoding ?: "utf-8")) ?: ""
        // A response made without a status is served as 200.
        println("$url: ${if (r.statusCode == 0) 200 else r.statusCode} ${r.mimeType}; ${r.encoding} ${r.responseHeaders?.get("X-Final-Url") ?: ""}")
        val title = Regex("<title>(.*?)</title>").find(body)?.groupValues?.get(1)
        if (title != null) println("title: $title; version: ${Regex("name=\"version\" content=\"([^\"]*)\"").find(body)?.groupValues?.get(1)}")
        else body.lines().take(10).forEach { println("  $it") }
    }
}
