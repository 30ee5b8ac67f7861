package com.syroro.thuyetminhviet

import android.util.Base64
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.speech.tts.TextToSpeech
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebHost::class])
class EngineHostTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun host() = EngineHost(app, "tmv-test", false, true, "0.1.8", 9)

    private fun page(engine: EngineHost, kind: EngineContextKind): Page {
        val view = WebView(app)
        engine.attach(kind, view, if (kind == EngineContextKind.TAB) EngineHost.YOUTUBE_ORIGINS else EngineHost.APP_ORIGINS)
        return Page(view).also { assertEquals(1, it.hello().getJSONObject("v").getInt("generation")) }
    }

    private fun items(vararg kv: Pair<String, String>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }

    @Test
    fun storageAreasBroadcastChangesAndLocalOutlivesTheHost() {
        val engine = host()
        val bg = page(engine, EngineContextKind.BG)
        val popup = page(engine, EngineContextKind.POPUP)
        for (area in listOf("local", "session")) {
            bg.call("storage.set", JSONObject().put("area", area).put("items", items("a" to "1", "b" to "\"x\"")))
            val change = popup.deliveries("storage.changed").last()
            assertEquals(area, change.getJSONObject("p").getString("area"))
            assertEquals("1", change.getJSONObject("p").getJSONObject("changes").getJSONObject("a").getString("newValue"))
            popup.ack(change, null)
            assertEquals("{\"a\":\"1\",\"b\":\"\\\"x\\\"\"}", bg.call("storage.get", JSONObject().put("area", area)).getJSONObject("v").toString())
            // the same value again changes nothing and broadcasts nothing
            val seen = popup.deliveries("storage.changed").size
            bg.call("storage.set", JSONObject().put("area", area).put("items", items("a" to "1")))
            assertEquals(seen, popup.deliveries("storage.changed").size)
            bg.call("storage.remove", JSONObject().put("area", area).put("keys", JSONArray().put("a")))
            assertEquals("{\"oldValue\":\"1\"}", popup.deliveries("storage.changed").last().getJSONObject("p").getJSONObject("changes").getJSONObject("a").toString())
            assertEquals("{}", bg.call("storage.get", JSONObject().put("area", area).put("keys", JSONArray().put("a"))).getJSONObject("v").toString())
        }
        bg.call("storage.clear", JSONObject().put("area", "session"))
        assertEquals("{}", bg.call("storage.get", JSONObject().put("area", "session")).getJSONObject("v").toString())
        engine.shutdown()

        val again = host()
        val bg2 = page(again, EngineContextKind.BG)
        assertEquals("\"x\"", bg2.call("storage.get", JSONObject().put("area", "local")).getJSONObject("v").getString("b"))
        assertEquals("{}", bg2.call("storage.get", JSONObject().put("area", "session")).getJSONObject("v").toString())
        bg2.call("storage.clear", JSONObject())
        assertEquals("{}", host().storage.get("local", null).toString())
    }

    @Test
    fun messagesPortsAndTabs() {
        val engine = host()
        val bg = page(engine, EngineContextKind.BG)
        val popup = page(engine, EngineContextKind.POPUP)
        engine.tabUrl = { "https://m.youtube.com/watch?v=abc" }
        val tab = page(engine, EngineContextKind.TAB)

        // popup → bg, answered through the ack
        popup.post(JSONObject().put("k", "c").put("i", 7).put("op", "msg.send").put("p", JSONObject().put("data", "{\"type\":\"ping\"}")))
        val msg = bg.deliveries("msg").single()
        assertEquals("https://appassets.androidplatform.net/popup.html", msg.getJSONObject("p").getJSONObject("sender").getString("url"))
        bg.ack(msg, JSONObject().put("hasListener", true).put("responded", true).put("response", "pong"))
        val reply = popup.received.last { it.optString("k") == "r" && it.optInt("i") == 7 }.getJSONObject("v")
        assertEquals("pong", reply.getString("response"))
        assertTrue(reply.getBoolean("ok"))
        // no other page listens: the sender is told so
        val lonely = page(host(), EngineContextKind.BG).call("msg.send", JSONObject().put("data", "1")).getJSONObject("v")
        assertEquals(false, lonely.getBoolean("ok"))

        // a port from the tab to the background
        assertTrue(tab.call("port.connect", JSONObject().put("portId", "p1").put("name", "dub")).getJSONObject("v").getBoolean("ok"))
        val connect = bg.deliveries("port.connect").single().getJSONObject("p")
        assertEquals("dub", connect.getString("name"))
        assertEquals(1, connect.getJSONObject("sender").getJSONObject("tab").getInt("id"))
        tab.call("port.post", JSONObject().put("portId", "p1").put("data", "{\"n\":1}"))
        assertEquals("{\"n\":1}", bg.deliveries("port.message").single().getJSONObject("p").getString("data"))
        bg.call("port.disconnect", JSONObject().put("portId", "p1"))
        assertEquals("p1", tab.deliveries("port.disconnect").single().getJSONObject("p").getString("portId"))

        val tabs = tab.call("tabs.query").getJSONArray("v")
        assertEquals("https://m.youtube.com/watch?v=abc", tabs.getJSONObject(0).getString("url"))
    }

    @Test
    fun systemSpeech() {
        val engine = host()
        val popup = page(engine, EngineContextKind.POPUP)
        // the system engine finishes starting, as it does on a device
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val voices = popup.call("tts.voices").getJSONObject("v")
        assertTrue(voices.getBoolean("ready"))
        popup.call("tts.speak", JSONObject().put("uid", "u1").put("text", "Xin chào"))
        assertEquals("Xin chào", tts.lastSpokenText)
        tts.utteranceProgressListener.onStart("u1")
        tts.utteranceProgressListener.onDone("u1")
        WebHost.await { popup.deliveries("tts.event").any { it.getJSONObject("p").getString("type") == "end" } }
        assertEquals("u1", popup.deliveries("tts.event").first().getJSONObject("p").getString("uid"))
    }

    @Test
    fun fetchStreamsChunksThenEndAndAborts() {
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/cues") { ex ->
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write("phụ đề".toByteArray()) }
        }
        server.createContext("/slow") { ex ->
            ex.sendResponseHeaders(200, 0)
            runCatching { ex.responseBody.use { out -> repeat(200) { out.write(ByteArray(1024)); out.flush(); Thread.sleep(20) } } }
        }
        server.start()
        try {
            val engine = host()
            val bg = page(engine, EngineContextKind.BG)
            val base = "http://localhost:${server.address.port}"
            val meta = bg.call("fetch.start", JSONObject().put("id", "f1").put("url", "$base/cues")).getJSONObject("v")
            assertEquals(200, meta.getInt("status"))
            WebHost.await { bg.deliveries("fetch.end").isNotEmpty() }
            val body = bg.deliveries("fetch.chunk").joinToString("") {
                String(Base64.decode(it.getJSONObject("p").getString("b64"), Base64.DEFAULT))
            }
            assertEquals("phụ đề", body)
            assertEquals("f1", bg.deliveries("fetch.end").single().getJSONObject("p").getString("id"))

            bg.call("fetch.start", JSONObject().put("id", "f2").put("url", "$base/slow"))
            bg.call("fetch.abort", JSONObject().put("id", "f2"))
            WebHost.await { bg.deliveries("fetch.error").isNotEmpty() }
            assertEquals("AbortError", bg.deliveries("fetch.error").single().getJSONObject("p").getString("message"))
            assertTrue(bg.deliveries("fetch.end").none { it.getJSONObject("p").getString("id") == "f2" })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun tabIsLimitedToItsOps() {
        val engine = host()
        val tab = page(engine, EngineContextKind.TAB)
        for (op in listOf("storage.set", "fetch.start", "kokoro.synth", "file.save")) {
            val r = tab.call(op, JSONObject().put("url", "https://example.org/"))
            assertEquals(op, false, r.getBoolean("ok"))
            assertEquals(op, "Không được phép", r.getString("e"))
        }
        assertTrue(tab.call("log", JSONObject().put("text", "chào")).getBoolean("ok"))
    }
}
