/*
 * Hosts the native side of a JSON message protocol shared by the background, popup, options and
 * tab WebViews. It serves the bundled engine assets and per-context config scripts, receives each
 * context's calls through a web message listener, runs them in handle, and pushes deliveries back
 * with send. Each kind has one Ctx holding its current reply proxy, a hello counter (generation)
 * and a queue of deliveries that waits for hello. Deliveries that expect an answer sit in
 * pendingDeliver and are settled once by an ack, a timeout or the context going away. Ports record
 * each end's kind and generation, so ends from older documents can be dropped.
 */
package com.syroro.thuyetminhviet

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import java.io.ByteArrayInputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cầu engine chung giữa native và các context WebView (nền, popup, options, tab).
 * Mỗi context giữ JavaScriptReplyProxy của nó để trả lời đúng WebView. Protocol:
 *
 * - Context gọi: JS → {k:'c',i,op,p} → native xử lý → {k:'r',i,ok,v|e}.
 *   {k:'f',op,p} là gọi không cần trả lời.
 * - Native giao tới context: {k:'d',i,op,p}; context ack {k:'dr',i,v} để native
 *   dọn pending/timeout. Không ack thì timeout (nếu có) hoà v=null.
 */
class EngineHost(
    private val appContext: Context,
    userAgent: String,
    val debug: Boolean,
    val autoDub: Boolean,
    private val versionName: String,
    private val versionCode: Int,
    val debugMute: Boolean = false,
    kokoroBackend: String? = null,
) {
    companion object {
        const val TAG = "TMV"
        /**
         * The host models a single tab, so this id appears in tabInfo, tabs.query results and
         * every config script.
         */
        const val TAB_ID = 1
        /**
         * Reported as the sender id and in each config, so every context sees the same runtime id.
         */
        const val RUNTIME_ID = "thuyetminhviet-android"
        val APP_ORIGINS = setOf("https://appassets.androidplatform.net")
        val YOUTUBE_ORIGINS = setOf("https://m.youtube.com", "https://www.youtube.com")
        /** Chế độ chạy thử im tiếng: ép mọi <video>/<audio> câm, nhưng trang
         *  vẫn đọc lại được giá trị muted/volume mà nó đã đặt. */
        private const val MUTE_SCRIPT = "(function(){var P=HTMLMediaElement.prototype,d=Object.getOwnPropertyDescriptor(P,'muted'),\n" +
            "v=Object.getOwnPropertyDescriptor(P,'volume'),play=P.play,lm=new WeakMap(),lv=new WeakMap();\n" +
            "function hush(e){d.set.call(e,true);v.set.call(e,0);}\n" +
            "Object.defineProperty(P,'muted',{configurable:true,get:function(){return lm.has(this)?lm.get(this):false;},set:function(x){lm.set(this,!!x);hush(this);}});\n" +
            "Object.defineProperty(P,'volume',{configurable:true,get:function(){return lv.has(this)?lv.get(this):1;},set:function(x){if(!(x>=0&&x<=1))return v.set.call(this,x);lv.set(this,x);hush(this);}});\n" +
            "P.play=function(){hush(this);return play.apply(this,arguments);};\n" +
            "document.addEventListener('play',function(e){if(e.target instanceof HTMLMediaElement)hush(e.target);},true);\n" +
            "document.addEventListener('volumechange',function(e){var t=e.target;if(t instanceof HTMLMediaElement&&(!d.get.call(t)||v.get.call(t)>0))hush(t);},true);\n" +
            "console.info('[tmv] chạy thử im tiếng: mọi âm thanh tắt');})();\n"
        /**
         * Used only for runtime messages to the tab; if the tab never acks, the delivery resolves
         * with null after one minute and the sender gets the no-listener error.
         */
        const val TAB_MESSAGE_TIMEOUT_MS = 60_000L
        const val ASSET_HOST = "appassets.androidplatform.net"
        /**
         * Pages served by assetLoader live under this origin; senderInfo also builds non-tab
         * sender URLs from it.
         */
        const val EXT_ORIGIN = "https://$ASSET_HOST"
        /**
         * Name under which addWebMessageListener exposes the messaging object to each attached
         * page.
         */
        const val CHANNEL = "__tmvNative"

        /** Các op mà tab được phép gọi. */
        private val TAB_OPS = setOf(
            "log", "msg.send", "port.connect", "port.post", "port.disconnect",
            "tabs.query", "ui.status", "ui.media", "tts.voices", "tts.speak", "tts.stop", "diag",
        )
    }

    /** Một context WebView. `generation` = số lần context này đã chào. */
    private class Ctx(val kind: EngineContextKind, val webView: WebView) {
        /**
         * Reply proxy of the document that last said hello, or for non-tab contexts of the first
         * caller while none was set; while null, deliveries cannot be posted.
         */
        var proxy: JavaScriptReplyProxy? = null
        /**
         * Proxy of the tab document being replaced; onRaw refuses calls from it until that same
         * proxy says hello again.
         */
        var deadProxy: JavaScriptReplyProxy? = null
        /**
         * Incremented on every hello, so the first hello after attach gives 1; port ends record it
         * to tell an old document from the current one.
         */
        var generation = 0
        /**
         * True from hello until a drop, a document change or background loss; send posts
         * immediately only while this is true.
         */
        var ready = false
        /**
         * Deliveries queued by send while not ready; onHello runs them in order, while dropContext
         * and shutdown discard them without calling their completions.
         */
        val waiting = mutableListOf<() -> Unit>()
    }

    /** Một cổng: lưu cả hai đầu (kind, thế hệ) để báo ngắt cho đầu kia. */
    private data class PortRec(
        val id: String,
        val opener: Pair<EngineContextKind, Int>,
        val target: Pair<EngineContextKind, Int>,
    )

    /**
     * Bookkeeping for one delivery whose sender wants the ack value; kind and proxy let onRaw
     * accept a 'dr' only from the context and document it was posted to.
     */
    private class Pending(
        val kind: EngineContextKind,
        val proxy: JavaScriptReplyProxy,
        val cb: (Any?) -> Unit,
    ) {
        /**
         * Set only when send received a positive timeoutMs, so resolvePending can cancel it if
         * another path settles first.
         */
        var timeout: Runnable? = null
    }

    /**
     * At most one Ctx per kind; attach replaces entries and detach removes them.
     */
    private val contexts = hashMapOf<EngineContextKind, Ctx>()
    /**
     * Open ports keyed by the id the opening context chose; connectPort with an existing id
     * overwrites the old record.
     */
    private val ports = hashMapOf<String, PortRec>()
    /**
     * Deliveries awaiting an ack, keyed by the id sent as i.
     */
    private val pendingDeliver = hashMapOf<Int, Pending>()
    /**
     * Advanced only when a delivery is actually posted, so queued or dropped sends consume no id.
     */
    private var deliverSeq = 0
    /**
     * Main-thread handler used only to schedule and cancel delivery timeouts.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Backed by the app's files directory; handle reaches it through the storage ops and
     * broadcasts the changes it returns.
     */
    val storage = EngineStorage(appContext.filesDir)
    /**
     * Fetch events go to the background as op fetch.<kind>, with the request id added to the
     * payload, and are queued while the background is not ready.
     */
    val fetchBridge = FetchBridge(userAgent) { kind, id, data ->
        data.put("id", id)
        send(EngineContextKind.BG, "fetch.$kind", data)
    }
    /**
     * TTS events use queue=false, so an event for a context that is not ready is dropped and not
     * replayed after hello.
     */
    val tts = TtsBridge(appContext, debugMute) { kind, op, payload ->
        send(kind, op, payload, queue = false)
    }
    /**
     * handle forwards only the kokoro.* ops to this engine, and only when they come from the
     * background.
     */
    val kokoro: KokoroEngine = KokoroEngine(appContext, debugMute, kokoroBackend)

    /** URL/tiêu đề tab hiện tại, đọc khi dựng senderInfo/tabInfo. */
    var tabUrl: () -> String = { "" }
    /**
     * Both getters are read each time a sender or tab description is built; with the defaults the
     * tab reports an empty url and origin.
     */
    var tabTitle: () -> String = { "" }

    // Callback UI do bên ngoài gán.
    var onOpenUrl: ((Uri, EngineContextKind) -> Boolean)? = null
    var onOpenOptions: (() -> Unit)? = null
    var onDubStatus: ((JSONObject) -> Unit)? = null
    var onMediaState: ((JSONObject) -> Unit)? = null
    var onTabHello: (() -> Unit)? = null
    var onCloseSelf: ((EngineContextKind) -> Unit)? = null
    /**
     * A true return means the callback took over the save and will report through reply; false or
     * null is turned into an error by file.save unless reply already ran.
     */
    var onSaveFile: ((name: String, text: String, reply: (Boolean) -> Unit) -> Boolean)? = null

    /**
     * Every path on the asset host goes to serveAsset, which generates config scripts and reads
     * everything else from assets.
     */
    val assetLoader = WebViewAssetLoader.Builder()
        .setDomain(ASSET_HOST)
        .addPathHandler("/") { serveAsset(it) }
        .build()

    private fun serveAsset(rawPath: String): WebResourceResponse? {
        // An empty path, such as the bare root, is served as popup.html.
        val name = rawPath.trimStart('/').ifEmpty { "popup.html" }
        // Any name containing .. is refused, so lookups cannot climb out of the engine asset
        // folder.
        if (name.contains("..")) return null
        // Mỗi context có script cấu hình riêng.
        Regex("^tmv-config-(bg|popup|options)\\.js$").find(name)?.let { match ->
            val kind = EngineContextKind.entries.first { it.id == match.groupValues[1] }
            // Config scripts are generated, not read: tmv-config-options.js yields
            // configScript(OPTIONS).
            return response("text/javascript", configScript(kind).toByteArray())
        }
        return try {
            // Other names are read whole from assets/engine/<name>.
            val data = appContext.assets.open("engine/$name").use { it.readBytes() }
            response(mime(name), data)
        } catch (_: IOException) {
            // A missing asset becomes an empty 404 response, so the page sees a failed load.
            WebResourceResponse("text/plain", "utf-8", 404, "Not Found", mapOf(), ByteArrayInputStream(ByteArray(0)))
        }
    }

    /**
     * All served content is labelled utf-8 and marked no-cache, so a reload fetches freshly
     * generated config scripts.
     */
    private fun response(mime: String, bytes: ByteArray) = WebResourceResponse(
        mime, "utf-8", 200, "OK",
        mapOf("Cache-Control" to "no-cache"),
        ByteArrayInputStream(bytes),
    )

    /**
     * Takes the extension after the last dot, lowercased, so app.MJS gives text/javascript; a name
     * with no dot yields an empty extension and falls to application/octet-stream.
     */
    private fun mime(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
        "html" -> "text/html"
        "js", "mjs" -> "text/javascript"
        "css" -> "text/css"
        "json" -> "application/json"
        "svg" -> "image/svg+xml"
        "png" -> "image/png"
        "woff2" -> "font/woff2"
        else -> "application/octet-stream"
    }

    /**
     * Reads an engine script as text for injection; String(bytes) decodes with the platform
     * default charset, which is UTF-8 on Android.
     */
    fun engineSource(name: String): String = try {
        appContext.assets.open("engine/$name").use { String(it.readBytes()) }
    } catch (_: IOException) {
        // On a missing asset it logs and returns a one-line script that reports the problem in the
        // page console, so tabScript still concatenates valid JavaScript.
        Log.e(TAG, "Thiếu tài nguyên engine $name: chạy android/scripts/build-engine.mjs")
        "console.error('Thiếu $name trong gói app');"
    }

    fun configScript(kind: EngineContextKind): String {
        // autoDub is true only for the TAB context and only when the host flag is set.
        val config = JSONObject()
            .put("context", kind.id)
            .put("runtimeId", RUNTIME_ID)
            .put("extOrigin", EXT_ORIGIN)
            .put("version", versionName)
            .put("build", versionCode.toString())
            .put("name", "Thuyết Minh Việt")
            .put("debug", debug)
            .put("autoDub", autoDub && kind == EngineContextKind.TAB)
            .put("tabId", TAB_ID)
        return buildString {
            // The output begins with an assignment to globalThis.__TMV_CONFIG, so engine code that
            // runs afterwards can read these settings.
            append("globalThis.__TMV_CONFIG = ").append(config.toString()).append(";\n")
            // In mute mode the media override is appended to the config of every context, the tab
            // included.
            if (debugMute) append(MUTE_SCRIPT)
            // popup/options: gắn class app/android cho CSS.
            if (kind == EngineContextKind.POPUP || kind == EngineContextKind.OPTIONS) {
                append("document.documentElement.classList.add('app', 'android');\n")
            }
        }
    }

    /** Script tiêm vào tab: cấu hình chỉ chạy ở khung chính YouTube, rồi main.js và content.js. */
    fun tabScript(): String =
        "if ([\"m.youtube.com\",\"www.youtube.com\"].indexOf(location.hostname) >= 0 && window.top === window) {\n" +
            configScript(EngineContextKind.TAB) +
            "}\n" + engineSource("main.js") + "\n" + engineSource("content.js")

    // --- vòng đời context ---

    fun attach(kind: EngineContextKind, webView: WebView, allowedOrigins: Set<String>) {
        // Attaching a different WebView first tears down the old context's ports, pending
        // deliveries and TTS; re-attaching the same WebView skips that and only swaps in a fresh
        // Ctx at generation 0.
        val existing = contexts[kind]
        if (existing != null && existing.webView !== webView) dropContext(existing)
        contexts[kind] = Ctx(kind, webView)
        // Only messages from allowedOrigins reach the callback; the captured kind routes them, and
        // onRaw ignores views that are no longer current for that kind.
        WebViewCompat.addWebMessageListener(
            webView, CHANNEL, allowedOrigins,
        ) { view, message, _, isMainFrame, replyProxy ->
            // Chỉ nhận tin từ khung chính.
            if (isMainFrame) onRaw(kind, view, message, replyProxy)
        }
    }

    fun detach(kind: EngineContextKind, webView: WebView) {
        // Detaches only while the given WebView is still the registered one, so a late detach from
        // a replaced view leaves the new context alone.
        val ctx = contexts[kind] ?: return
        if (ctx.webView !== webView) return
        dropContext(ctx)
        contexts.remove(kind)
    }

    /**
     * Shared teardown: queued deliveries are discarded, while this kind's ports are closed and its
     * pending deliveries resolved with null.
     */
    private fun dropContext(ctx: Ctx) {
        ctx.ready = false
        ctx.waiting.clear()
        // With null no generation is kept, so every port touching this kind is removed and its
        // other end is told.
        resetPorts(ctx.kind, null)
        failPending(ctx.kind)
        tts.stopOwner(ctx.kind)
    }

    /**
     * Tab sắp đổi tài liệu: đánh dấu proxy cũ là chết và khoá gửi
     * cho tới khi thế hệ mới chào.
     */
    fun tabDocumentWillChange() {
        val ctx = contexts[EngineContextKind.TAB] ?: return
        if (debug) Log.d(TAG, "tab: tài liệu đổi (ready=${ctx.ready}, thế hệ ${ctx.generation})")
        // From here new sends are queued, or dropped when queue=false, until the next document
        // says hello.
        ctx.ready = false
        // Kept so onRaw can refuse calls that still arrive from the outgoing document.
        ctx.proxy?.let { ctx.deadProxy = it }
        ctx.proxy = null
        resetPorts(EngineContextKind.TAB, null)
        failPending(EngineContextKind.TAB)
        tts.stopOwner(EngineContextKind.TAB)
    }

    /** Trang nền mất: huỷ cổng và giao dịch đang treo của nó. */
    fun backgroundGone() {
        // Unlike dropContext, the Ctx and its waiting queue stay, so deliveries queued from now on
        // run after the background's next hello; TTS is not stopped here.
        val ctx = contexts[EngineContextKind.BG] ?: return
        ctx.ready = false
        ctx.proxy = null
        resetPorts(EngineContextKind.BG, null)
        failPending(EngineContextKind.BG)
    }

    /** Hoà pending của kind bằng v=null (resolvePending gỡ timeout). */
    private fun failPending(kind: EngineContextKind) {
        // Keys are copied first because resolvePending removes from the same map and a completion
        // may add new entries.
        pendingDeliver.filterValues { it.kind == kind }.keys.toList()
            .forEach { resolvePending(it, null) }
    }

    /** Map.remove là MỘT điểm sở hữu: cả ack, timeout lẫn failPending đều
     *  đi qua đây — kẻ THẮNG remove trước trả lời, kẻ thua im. */
    private fun resolvePending(i: Int, v: Any?) {
        // Whoever removes the entry first answers; an ack after a timeout, or a second
        // failPending, finds nothing and returns.
        val p = pendingDeliver.remove(i) ?: return
        // Cancelling the timeout stops it firing later for an id that is already settled.
        p.timeout?.let(main::removeCallbacks)
        p.cb(v)
    }

    private fun onHello(kind: EngineContextKind, proxy: JavaScriptReplyProxy): JSONObject {
        // A hello from a kind that was never attached gets ok:false.
        val ctx = contexts[kind] ?: return JSONObject().put("ok", false)
        val wasReady = ctx.ready
        // Chào lại khi đang ready: giao dịch của thế hệ trước không còn ai trả lời.
        if (wasReady) failPending(kind)
        // If the proxy marked dead says hello again, it becomes the current proxy and its calls
        // are accepted again.
        if (ctx.deadProxy === proxy) ctx.deadProxy = null
        ctx.proxy = proxy
        // Ports opened while this context was not ready were tagged generation+1, so they match
        // the value reached here.
        ctx.generation += 1
        if (debug) Log.d(TAG, "${kind.id}: chào, thế hệ ${ctx.generation} (trước đó ready=$wasReady)")
        // Cổng của thế hệ trước bị gỡ; chỉ giữ cổng đã gắn với thế hệ mới.
        if (wasReady) {
            // Only when the context was already ready: every port end of this kind goes, except
            // ends tagged with the new generation, and this owner's speech stops.
            resetPorts(kind, ctx.generation)
            tts.stopOwner(kind)
        }
        // Proxy and ready are set before the queue drains, so each queued deliver finds a proxy;
        // the queue is copied and cleared first, so entries added while it runs are kept.
        ctx.ready = true
        ctx.waiting.toList().also { ctx.waiting.clear() }.forEach { it() }
        // onTabHello fires only after the queued deliveries have been posted.
        if (kind == EngineContextKind.TAB) onTabHello?.invoke()
        // Sent back as the reply value for a 'c' hello; an 'f' hello discards it.
        return JSONObject().put("ok", true).put("generation", ctx.generation)
    }

    /**
     * False for a kind that is not attached.
     */
    fun isReady(kind: EngineContextKind) = contexts[kind]?.ready == true

    // --- lượt gọi / giao hàng ---

    private fun onRaw(kind: EngineContextKind, view: WebView, message: WebMessageCompat, proxy: JavaScriptReplyProxy) {
        val ctx = contexts[kind] ?: return
        // Drops messages from a WebView that was replaced for this kind but whose listener still
        // fires.
        if (ctx.webView !== view) return
        val data = message.data ?: return
        val msg = try {
            // Non-string or non-JSON payloads are ignored silently, since there is no id to
            // answer.
            JSONObject(data)
        } catch (_: Exception) {
            return
        }
        val k = msg.optString("k")
        val op = msg.optString("op")
        // Tab: chỉ proxy hiện hành được gọi; proxy của tài liệu cũ bị từ chối.
        if ((k == "c" || k == "f") && op != "hello") {
            if (kind == EngineContextKind.TAB) {
                // A tab call is refused when another proxy is current or when it comes from the
                // dead proxy; a new document calling before hello (proxy null, not dead) passes
                // but is not adopted.
                if ((ctx.proxy != null && ctx.proxy !== proxy) || proxy === ctx.deadProxy) {
                    // Only a 'c' carries an id to answer; a refused 'f' is simply dropped.
                    if (k == "c") replyError(proxy, msg.optInt("i"), "Trang đã đổi")
                    return
                }
            } else if (ctx.proxy == null) {
                // A non-tab context adopts the first caller's proxy when none is set, as after
                // backgroundGone; an existing proxy is never replaced here.
                ctx.proxy = proxy
            }
        }
        // Message kinds other than f, c and dr are ignored.
        when (k) {
            "f" -> if (op == "hello") onHello(kind, proxy) else
                handle(kind, op, msg.optJSONObject("p") ?: JSONObject()) { _, _ -> }
            "c" -> {
                val i = msg.optInt("i")
                // A 'c' hello is answered as {k:'r',i,ok:true,v:{ok,generation}}.
                if (op == "hello") replyValue(proxy, i, onHello(kind, proxy), kind)
                else handle(kind, op, msg.optJSONObject("p") ?: JSONObject()) { v, e ->
                    val out = JSONObject().put("k", "r").put("i", i)
                    // A null result is sent as JSON null, so v is always present on success.
                    if (e != null) out.put("ok", false).put("e", e) else out.put("ok", true).put("v", v ?: JSONObject.NULL)
                    try { proxy.postMessage(out.toString()) } catch (err: Exception) {
                        Log.w(TAG, "Không trả lời được ${kind.id}: ${err.javaClass.simpleName}")
                    }
                }
            }
            "dr" -> {
                // Ack chỉ được nhận từ đúng context và proxy đã nhận giao hàng.
                val i = msg.optInt("i")
                // An ack with an unknown id, or from another kind or proxy, leaves the pending
                // entry untouched.
                val p = pendingDeliver[i]
                if (p != null && p.kind == kind && p.proxy === proxy) {
                    // A missing or JSON-null v resolves with null; any other value is passed on as
                    // the org.json object.
                    resolvePending(i, if (msg.isNull("v")) null else msg.opt("v"))
                }
            }
        }
    }

    private fun replyValue(proxy: JavaScriptReplyProxy, i: Int, value: Any?, kind: EngineContextKind) {
        try {
            proxy.postMessage(JSONObject().put("k", "r").put("i", i).put("ok", true)
                .put("v", value ?: JSONObject.NULL).toString())
        } catch (e: Exception) {
            Log.w(TAG, "Không trả lời được ${kind.id}: ${e.javaClass.simpleName}")
        }
    }

    /**
     * A failure to post the refusal is ignored.
     */
    private fun replyError(proxy: JavaScriptReplyProxy, i: Int, error: String) {
        try {
            proxy.postMessage(JSONObject().put("k", "r").put("i", i).put("ok", false).put("e", error).toString())
        } catch (_: Exception) {
        }
    }

    /** Giao {k:'d'} tới context; đích ack qua 'dr'. completion nhận v=null
     *  khi không giao được hoặc hết thời gian chờ. */
    fun send(
        kind: EngineContextKind,
        op: String,
        payload: JSONObject,
        queue: Boolean = true,
        timeoutMs: Long = 0L,
        completion: ((Any?) -> Unit)? = null,
    ) {
        val ctx = contexts[kind]
        // An unattached kind completes with null at once, and nothing is queued.
        if (ctx == null) { completion?.invoke(null); return }
        // Built now but possibly run much later from the waiting queue, so it reads the proxy and
        // context again when it runs.
        val deliver: () -> Unit = {
            // Context có thể đã bị thay hoặc mất proxy khi tới lượt giao.
            val proxy = ctx.proxy
            if (contexts[kind] === ctx && proxy != null) {
                // The id is taken when the delivery runs, so queued deliveries get ids in the
                // order they are posted.
                val i = ++deliverSeq
                if (completion != null) {
                    // Registered before posting, so the failure path below can resolve it and an
                    // ack always finds its entry.
                    val pending = Pending(kind, proxy, completion)
                    pendingDeliver[i] = pending
                    // With the default timeoutMs of 0 the entry waits for an ack, failPending or
                    // shutdown.
                    if (timeoutMs > 0) {
                        val timeout = Runnable { resolvePending(i, null) }
                        pending.timeout = timeout
                        main.postDelayed(timeout, timeoutMs)
                    }
                }
                val msg = JSONObject().put("k", "d").put("i", i).put("op", op).put("p", payload)
                try {
                    proxy.postMessage(msg.toString())
                } catch (e: Exception) {
                    Log.e(TAG, "Giao $op tới ${kind.id} lỗi: ${e.javaClass.simpleName}")
                    // A failed post resolves with null at once; without a completion,
                    // resolvePending finds nothing.
                    resolvePending(i, null)
                }
            } else completion?.invoke(null)
        }
        // Ready posts now; not ready with queue=true waits for hello; not ready with queue=false
        // completes with null. A TTS event for a popup that is not ready is therefore dropped.
        if (ctx.ready) deliver() else if (queue) ctx.waiting.add(deliver) else completion?.invoke(null)
    }

    private fun broadcastStorageChange(area: String, changes: Map<String, EngineStorage.Change>) {
        if (changes.isEmpty()) return
        val wire = JSONObject()
        for ((key, change) in changes) {
            // Each change becomes an object with oldValue and newValue, leaving out whichever side
            // is null.
            wire.put(key, JSONObject().apply {
                change.oldValue?.let { put("oldValue", it) }
                change.newValue?.let { put("newValue", it) }
            })
        }
        // The tab never receives storage changes; only attached, ready non-tab contexts do, and
        // with queue=false nothing is replayed later.
        for (kind in listOf(EngineContextKind.BG, EngineContextKind.POPUP, EngineContextKind.OPTIONS)) {
            val ctx = contexts[kind] ?: continue
            if (!ctx.ready) continue
            // Each recipient gets its own parsed copy of the changes object.
            send(kind, "storage.changed", JSONObject()
                .put("area", area).put("changes", JSONObject(wire.toString())), queue = false)
        }
    }

    // --- sender ảo cho runtime.sendMessage giữa các context ---

    private fun senderInfo(kind: EngineContextKind): JSONObject {
        return when (kind) {
            EngineContextKind.TAB -> {
                val url = tabUrl()
                val base = Uri.parse(url)
                // Origin keeps only scheme and host, so a port or path in the tab URL is dropped;
                // a URL missing either part gives an empty origin.
                val origin = if (base.scheme != null && base.host != null) "${base.scheme}://${base.host}" else ""
                // Tab senders carry frameId 0 and the single synthetic tab, since onRaw accepts
                // only main-frame messages.
                JSONObject().put("id", RUNTIME_ID).put("url", url).put("origin", origin)
                    .put("frameId", 0).put("tab", tabInfo())
            }
            else -> JSONObject().put("id", RUNTIME_ID)
                .put("url", "$EXT_ORIGIN/${pageOf(kind)}")
                .put("origin", EXT_ORIGIN)
        }
    }

    /**
     * BG and any other kind map to background.html.
     */
    private fun pageOf(kind: EngineContextKind) = when (kind) {
        EngineContextKind.POPUP -> "popup.html"
        EngineContextKind.OPTIONS -> "options.html"
        else -> "background.html"
    }

    /**
     * A fixed single tab: only url and title vary, read from the host getters on each call.
     */
    private fun tabInfo() = JSONObject()
        .put("id", TAB_ID).put("url", tabUrl()).put("active", true)
        .put("windowId", 1).put("title", tabTitle()).put("index", 0)
        .put("status", "complete").put("highlighted", true).put("incognito", false)
        .put("pinned", false)

    /**
     * A null array gives an empty list; each element is coerced with optString, so numbers arrive
     * in string form.
     */
    private fun strings(a: JSONArray?): List<String> =
        a?.let { List(it.length()) { i -> it.optString(i) } } ?: emptyList()

    // --- handler op ---

    /** reply(v, e): e != null là lỗi. */
    private fun handle(
        kind: EngineContextKind,
        op: String,
        p: JSONObject,
        reply: (Any?, String?) -> Unit,
    ) {
        // Every kind except TAB may call any op; the tab is limited to TAB_OPS.
        val trusted = kind != EngineContextKind.TAB
        // Tab chỉ được gọi các op trong TAB_OPS.
        if (!trusted && op !in TAB_OPS) {
            reply(null, "Không được phép"); return
        }
        // Each branch either calls reply on its own paths or passes reply to a bridge or helper.
        when (op) {
            "log" -> {
                val text = p.optString("text"); val level = p.optString("level")
                // Unknown or missing levels are logged at info.
                when (level) {
                    "error" -> Log.e(TAG, "[${kind.id}] $text")
                    "warn" -> Log.w(TAG, "[${kind.id}] $text")
                    else -> Log.i(TAG, "[${kind.id}] $text")
                }
                reply(null, null)
            }

            "storage.get" -> {
                // Area is session only when asked for exactly; anything else, a missing area
                // included, means local.
                val area = if (p.optString("area") == "session") "session" else "local"
                // Storage ops are not in TAB_OPS, so the tab is already refused above; this check
                // repeats that rule.
                if (!trusted) return reply(null, "Không được phép")
                // A missing or JSON-null keys passes null to storage.get; an array passes its
                // strings.
                reply(storage.get(area, if (p.isNull("keys")) null else strings(p.optJSONArray("keys"))), null)
            }
            "storage.set" -> {
                val area = if (p.optString("area") == "session") "session" else "local"
                if (!trusted) return reply(null, "Không được phép")
                val items = hashMapOf<String, String>()
                // Every item value is coerced to a string with optString; a missing items object
                // sets nothing.
                p.optJSONObject("items")?.let { o ->
                    val keys = o.keys()
                    while (keys.hasNext()) { val key = keys.next(); items[key] = o.optString(key) }
                }
                // Only the changes storage reports are broadcast; an empty result sends nothing.
                broadcastStorageChange(area, storage.set(area, items))
                reply(null, null)
            }
            "storage.remove" -> {
                val area = if (p.optString("area") == "session") "session" else "local"
                if (!trusted) return reply(null, "Không được phép")
                broadcastStorageChange(area, storage.remove(area, strings(p.optJSONArray("keys"))))
                reply(null, null)
            }
            "storage.clear" -> {
                val area = if (p.optString("area") == "session") "session" else "local"
                if (!trusted) return reply(null, "Không được phép")
                broadcastStorageChange(area, storage.clear(area))
                reply(null, null)
            }

            "tabs.query" -> reply(JSONArray().put(tabInfo()), null)
            "tabs.create" -> {
                val url = p.optString("url"); val uri = Uri.parse(url)
                // Success needs a non-empty url and an onOpenUrl that returns true; with no
                // callback assigned every call fails.
                val ok = url.isNotEmpty() && (onOpenUrl?.invoke(uri, kind) == true)
                reply(if (ok) tabInfo() else null, if (ok) null else "Không mở được link này")
            }
            "tabs.update" -> {
                val url = p.optString("url"); val uri = Uri.parse(url)
                // Handled exactly like tabs.create.
                val ok = url.isNotEmpty() && (onOpenUrl?.invoke(uri, kind) == true)
                reply(if (ok) tabInfo() else null, if (ok) null else "Không mở được link này")
            }

            "runtime.openOptionsPage" -> { onOpenOptions?.invoke(); reply(null, null) }
            "msg.send" -> sendMessage(kind, p.optString("target", "runtime"), p.optString("data", "null")) {
                // msg.send and port.connect always reply with a value, never an error; failure is
                // encoded as ok:false inside it.
                reply(it, null)
            }
            "port.connect" -> connectPort(kind, p.optString("portId"), p.optString("name"), p.optString("target", "runtime")) { reply(it, null) }
            "port.post" -> { postPort(kind, p.optString("portId"), p.optString("data", "null")); reply(null, null) }
            "port.disconnect" -> { disconnectPort(kind, p.optString("portId")); reply(null, null) }

            "tts.voices" -> tts.voices(kind) { reply(it, null) }
            "tts.speak" -> { tts.speak(kind, p); reply(null, null) }
            "tts.stop" -> { tts.stop(kind, p.optString("uid")); reply(null, null) }

            "kokoro.status", "kokoro.unload", "kokoro.synth", "kokoro.lexicon", "kokoro.cancel" -> {
                // Kokoro chỉ phục vụ phần nền.
                if (kind != EngineContextKind.BG) reply(null, "Chỉ phần nền dùng giọng tích hợp")
                else kokoro.handle(op, p, reply)
            }

            "fetch.start" -> {
                // Native fetch is limited to the background; other kinds get an error string.
                if (kind != EngineContextKind.BG) { reply(null, "Chỉ phần nền gọi mạng qua native"); return }
                val url = p.optString("url")
                val scheme = Uri.parse(url).scheme?.lowercase()
                // Only http and https are accepted, compared lowercased; an invalid URL is
                // answered with {ok:false,error} as the value, not as a call error.
                if (scheme != "https" && scheme != "http") {
                    reply(JSONObject().put("ok", false).put("error", "URL không hợp lệ"), null); return
                }
                // method defaults to GET; a missing or JSON-null body is passed as null.
                fetchBridge.start(p.optString("id"), url, p.optString("method", "GET"),
                    p.optJSONArray("headers"), if (p.isNull("body")) null else p.optString("body")) { reply(it, null) }
            }
            "fetch.abort" -> {
                // Aborts from other contexts are acknowledged but ignored.
                if (kind == EngineContextKind.BG) fetchBridge.abort(p.optString("id"))
                reply(null, null)
            }

            "window.close" -> { onCloseSelf?.invoke(kind); reply(null, null) }
            "file.save" -> {
                // Keeps the text after the last slash, then only letters, digits and -_. up to 120
                // characters; for example a/b c.json becomes bc.json.
                val name = p.optString("name", "thuyet-minh-viet.json")
                    .substringAfterLast('/').filter { it.isLetterOrDigit() || it in "-_." }.take(120)
                val text = p.optString("text")
                // Only the options page may save, and a name that becomes empty after cleaning is
                // refused.
                if (kind != EngineContextKind.OPTIONS || name.isEmpty()) reply(null, "Không lưu được tệp")
                else {
                    var replied = false
                    // Guards the single reply: the callback may answer at once or later, and any
                    // further call is ignored.
                    val once = { ok: Boolean -> if (!replied) { replied = true; reply(ok, null) } }
                    // If the callback is missing or declines and has not answered yet, the error
                    // is sent here.
                    if (onSaveFile?.invoke(name, text, once) != true && !replied) {
                        replied = true
                        reply(null, "Không lưu được tệp")
                    }
                }
            }
            "diag" -> reply(null, null)
            "ui.status" -> { if (kind == EngineContextKind.TAB) onDubStatus?.invoke(p); reply(null, null) }
            "ui.media" -> { if (kind == EngineContextKind.TAB) onMediaState?.invoke(p); reply(null, null) }
            else -> reply(null, "Không hỗ trợ: $op")
        }
    }

    // --- messaging giữa context ---

    private fun messageResult(r: Any?): JSONObject? {
        // A result that is not a JSONObject, such as null from a timeout or a failed delivery,
        // gives null; objects are copied and marked ok:true.
        val out = r as? JSONObject ?: return null
        return JSONObject(out.toString()).put("ok", true)
    }

    private fun sendMessage(kind: EngineContextKind, target: String, data: String, reply: (JSONObject) -> Unit) {
        // data stays the serialized string the caller passed; sender describes the calling
        // context.
        val msg = JSONObject().put("data", data).put("sender", senderInfo(kind))
        val noListener = JSONObject().put("ok", false)
            .put("error", "Could not establish connection. Receiving end does not exist.")
        // Target 'tab' goes only to the tab, and only if it is ready; any other target fans out to
        // the other attached non-tab contexts.
        if (target == "tab") {
            val tab = contexts[EngineContextKind.TAB]
            if (tab == null || !tab.ready) return reply(noListener)
            // queue=false plus the 60-second timeout, so a tab that never answers yields the
            // no-listener error.
            send(EngineContextKind.TAB, "msg", msg, queue = false, timeoutMs = TAB_MESSAGE_TIMEOUT_MS) {
                reply(messageResult(it) ?: noListener)
            }
            return
        }
        // Gửi tới mọi context khác trừ nơi gửi; kết quả đầu tiên có responded thắng.
        val others = listOf(EngineContextKind.BG, EngineContextKind.POPUP, EngineContextKind.OPTIONS)
            .filter { it != kind && contexts[it] != null }
        // Only attached contexts count; a background sending with no popup or options attached
        // gets the no-listener error at once.
        if (others.isEmpty()) return reply(noListener)
        // Shared by every callback; once answered is set, later results change nothing.
        var remaining = others.size; var answered = false; var sawListener = false
        fun settle(out: JSONObject) { if (!answered) { answered = true; reply(out) } }
        for (other in others) {
            // Chỉ xếp hàng chờ khi đích là nền.
            val wakeIfNeeded = other == EngineContextKind.BG
            // Each target gets its own copy; only the background is queued when not ready, while a
            // popup or options that is not ready completes with null and counts as no listener.
            send(other, "msg", JSONObject(msg.toString()), queue = wakeIfNeeded) { raw ->
                if (answered) return@send
                // Example: popup sends with BG and OPTIONS attached, so remaining is 2. BG answers
                // hasListener:true, responded:false, leaving 1 with sawListener set; OPTIONS gives
                // null, leaving 0, so the reply is ok:true, responded:false. A responded:true
                // result would settle at once.
                remaining -= 1
                messageResult(raw)?.let { result ->
                    if (result.optBoolean("hasListener")) sawListener = true
                    if (result.optBoolean("responded")) return@send settle(result)
                }
                if (remaining == 0) settle(
                    if (sawListener) JSONObject().put("ok", true).put("responded", false)
                    else noListener
                )
            }
        }
    }

    /** connect: mở cổng tới context đích. Đích không có = thất bại. */
    private fun connectPort(kind: EngineContextKind, id: String, name: String, target: String, reply: (JSONObject) -> Unit) {
        // Any target other than 'tab' means the background.
        val targetKind = if (target == "tab") EngineContextKind.TAB else EngineContextKind.BG
        val dest = contexts[targetKind]
        val source = contexts[kind]
        // A missing source, a missing destination or an empty id fails with ok:false, and nothing
        // is recorded.
        if (dest == null || source == null || id.isEmpty()) return reply(JSONObject().put("ok", false))
        // The tab must be ready; a background that is not ready is tagged one generation ahead.
        if (targetKind == EngineContextKind.TAB && !dest.ready) return reply(JSONObject().put("ok", false))
        // Đích chưa ready: cổng thuộc về thế hệ kế tiếp của nó.
        ports[id] = PortRec(
            id,
            kind to source.generation,
            targetKind to if (dest.ready) dest.generation else dest.generation + 1,
        )
        // With the default queue=true, a background that is not ready gets port.connect after its
        // next hello. E.g. BG at generation 3, not ready: the end is (BG,4), and that hello raises
        // BG to 4, so the port stays live.
        send(targetKind, "port.connect",
            JSONObject().put("portId", id).put("name", name).put("sender", senderInfo(kind)))
        // ok:true means the port was recorded and the connect was sent or queued, not that the
        // other side took it.
        reply(JSONObject().put("ok", true))
    }

    /**
     * Returns the end that is not the caller's; when both ends have the caller's kind, the target
     * is returned.
     */
    private fun otherEnd(rec: PortRec, kind: EngineContextKind) =
        if (rec.opener.first == kind) rec.target else rec.opener

    private fun postPort(kind: EngineContextKind, id: String, data: String) {
        val rec = ports[id]
        // An unknown port id makes the caller close its own end, with no queueing.
        if (rec == null) return send(kind, "port.disconnect", JSONObject().put("portId", id), queue = false)
        val (destKind, destGen) = otherEnd(rec, kind)
        val ctx = contexts[destKind]
        // A ready destination on another generation means the port's end belonged to an older
        // document, so the message is dropped; a destination that is not ready gets it queued for
        // its next hello.
        if (ctx == null || (ctx.ready && ctx.generation != destGen)) return
        send(destKind, "port.message", JSONObject().put("portId", id).put("data", data))
    }

    private fun disconnectPort(kind: EngineContextKind, id: String) {
        // Removed first, so a second disconnect for the same id does nothing.
        val rec = ports.remove(id) ?: return
        val (destKind, destGen) = otherEnd(rec, kind)
        val ctx = contexts[destKind]
        // Same generation check as postPort, but with queue=false a destination that is not ready
        // is not told.
        if (ctx == null || (ctx.generation != destGen && ctx.ready)) return
        send(destKind, "port.disconnect", JSONObject().put("portId", id), queue = false)
    }

    /** Gỡ mọi cổng có một đầu là kind (trừ đầu thuộc thế hệ keepGeneration)
     *  và báo ngắt cho đầu kia. */
    private fun resetPorts(kind: EngineContextKind, keepGeneration: Int?) {
        for ((id, rec) in ports.toMap()) {
            // Only the first end of this kind is checked; for a port with both ends of this kind
            // that is the opener.
            val touched = listOf(rec.opener, rec.target).firstOrNull { it.first == kind } ?: continue
            // A port whose matching end carries keepGeneration survives; with null, all matching
            // ports go.
            if (keepGeneration != null && touched.second == keepGeneration) continue
            ports.remove(id)
            val remote = if (rec.opener.first == kind) rec.target else rec.opener
            // The other end is told only when its kind differs, so a port between two ends of one
            // kind is removed silently.
            if (remote.first != kind) send(remote.first, "port.disconnect", JSONObject().put("portId", id), queue = false)
        }
    }

    fun shutdown() {
        // Storage is flushed before the bridges are shut down.
        storage.flush()
        tts.shutdown()
        kokoro.shutdown()
        fetchBridge.shutdown()
        // Pending deliveries are removed and their timeouts cancelled without calling completions,
        // so no completion runs after shutdown.
        pendingDeliver.keys.toList().forEach { i ->
            pendingDeliver.remove(i)?.let { pending -> pending.timeout?.let(main::removeCallbacks) }
        }
        // Queued deliveries are discarded, but contexts stay registered.
        contexts.values.forEach { it.waiting.clear() }
    }
}
