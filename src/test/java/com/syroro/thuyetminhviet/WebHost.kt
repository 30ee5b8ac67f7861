/*
 * Test-side stand-in for the WebView host. Robolectric's WebView runs no page, and
 * WebViewCompat.addWebMessageListener needs a real WebView: this shadow records the listener
 * EngineHost registers, and Page posts messages to it as a page's __tmvNative would, recording
 * what the native side posts back.
 */
package com.syroro.thuyetminhviet

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import java.util.WeakHashMap
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewCompat::class)
class WebHost {
    companion object {
        val listeners = WeakHashMap<WebView, WebViewCompat.WebMessageListener>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView, jsObjectName: String, allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            listeners[webView] = listener
        }

        /** Runs the main looper until [done] holds (background threads post results to it). */
        fun await(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(5)
            }
        }
    }
}

/** One document in [view]: what it posts on __tmvNative, and what native posts back to it. */
class Page(val view: WebView, private val origin: String = EngineHost.EXT_ORIGIN) {
    val received = mutableListOf<JSONObject>()
    val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { received += JSONObject(message) }
        override fun postMessage(message: ByteArray) = Unit
    }
    private var seq = 0

    fun post(msg: JSONObject) {
        WebHost.listeners.getValue(view)
            .onPostMessage(view, WebMessageCompat(msg.toString()), Uri.parse(origin), true, proxy)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** {k:'c'} and its {k:'r'} answer. */
    fun call(op: String, p: JSONObject = JSONObject()): JSONObject {
        val i = ++seq
        post(JSONObject().put("k", "c").put("i", i).put("op", op).put("p", p))
        WebHost.await { answer(i) != null }
        return answer(i)!!
    }

    private fun answer(i: Int) = received.lastOrNull { it.optString("k") == "r" && it.optInt("i") == i }

    fun hello() = call("hello")

    fun deliveries(op: String) = received.filter { it.optString("k") == "d" && it.optString("op") == op }

    fun ack(delivery: JSONObject, v: Any?) =
        post(JSONObject().put("k", "dr").put("i", delivery.getInt("i")).put("v", v ?: JSONObject.NULL))
}

/** A main-frame GET for [url], as the WebView hands its client. */
fun request(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
