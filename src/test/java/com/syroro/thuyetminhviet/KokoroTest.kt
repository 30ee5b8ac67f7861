package com.syroro.thuyetminhviet

import android.util.Base64
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebHost::class])
class KokoroTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = EngineHost(app, "tmv-test", false, true, "0.1.8", 9, kokoroBackend = "cpu")

    private fun page(kind: EngineContextKind) = Page(WebView(app).also { engine.attach(kind, it, EngineHost.APP_ORIGINS) }).also { it.hello() }

    private fun synth(bg: Page, ids: JSONArray, voice: String = "mai_linh", speed: Double = 1.0, reqId: Int? = null) =
        bg.call("kokoro.synth", JSONObject().put("ids", ids).put("voice", voice).put("speed", speed).apply { reqId?.let { put("reqId", it) } })

    @Test
    fun synthesisFromLexiconIds() {
        val bg = page(EngineContextKind.BG)
        val lexicon = bg.call("kokoro.lexicon").getString("v")
        val ids = lexicon.lines().filter { it.isNotEmpty() && !it.startsWith("#") }
            .associate { it.substringBeforeLast('\t') to it.substringAfterLast('\t').toLong() }
        assertEquals(false, bg.call("kokoro.status").getJSONObject("v").getBoolean("loaded"))
        // "bà" as the background turns it into a chunk: pad, letters, pad
        val chunk = JSONArray(listOf(0L, ids.getValue("b"), ids.getValue("à"), 0L))
        for ((speed, perId) in listOf(1.0 to 2400, 2.0 to 1200)) {
            val v = synth(bg, JSONArray().put(chunk), speed = speed).getJSONObject("v")
            val pcm = Base64.decode(v.getString("pcm16"), Base64.DEFAULT)
            assertEquals(4 * perId * 2, pcm.size)
            assertTrue(pcm.any { it != 0.toByte() })
        }
        val status = bg.call("kokoro.status").getJSONObject("v")
        assertEquals(true, status.getBoolean("loaded"))
        assertEquals("cpu", status.getString("backend"))
        bg.call("kokoro.unload")
        assertEquals(false, bg.call("kokoro.status").getJSONObject("v").getBoolean("loaded"))
    }

    @Test
    fun refusalsAndCancel() {
        val bg = page(EngineContextKind.BG)
        val good = JSONArray().put(JSONArray(listOf(0, 1, 0)))
        assertEquals("Thiếu mã âm", synth(bg, JSONArray()).getString("e"))
        assertEquals("Thiếu mã âm", bg.call("kokoro.synth", JSONObject()).getString("e"))
        assertEquals("Mã âm không hợp lệ", synth(bg, JSONArray().put(JSONArray().put("a"))).getString("e"))
        assertEquals("Không có giọng ai_do", synth(bg, good, voice = "ai_do").getString("e"))
        for (kind in listOf(EngineContextKind.POPUP, EngineContextKind.TAB)) {
            val p = if (kind == EngineContextKind.TAB) Page(WebView(app).also { engine.attach(kind, it, EngineHost.YOUTUBE_ORIGINS) }).also { it.hello() } else page(kind)
            val e = synth(p, good).getString("e")
            assertTrue(e, e == "Chỉ phần nền dùng giọng tích hợp" || (kind == EngineContextKind.TAB && e == "Không được phép"))
        }
        // a queued request cancelled before it runs
        bg.post(JSONObject().put("k", "c").put("i", 90).put("op", "kokoro.synth").put("p", JSONObject().put("ids", good).put("reqId", 5)))
        bg.call("kokoro.cancel", JSONObject().put("reqId", 5))
        WebHost.await { bg.received.any { it.optInt("i") == 90 && it.optString("k") == "r" } }
        assertEquals(KokoroEngine.CANCELLED, bg.received.first { it.optInt("i") == 90 }.getString("e"))
    }
}
