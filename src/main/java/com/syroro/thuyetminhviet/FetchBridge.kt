/*
 * Runs HTTP requests for callers identified by a string id on a cached thread pool through
 * HttpURLConnection, and hands results back on the main looper. start registers a Task in tasks
 * and queues run. run opens the connection, copies headers and the body, and posts one reply with
 * status, headers and final URL. It then streams the body as base64 "chunk" events and ends with
 * "end" or "error" through deliver. abort and shutdown set the task's aborted flag and disconnect
 * off the calling thread, and run checks that flag between steps and at each chunk.
 */
package com.syroro.thuyetminhviet

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cầu fetch riêng qua java.net.HttpURLConnection.
 * Mỗi fetch trả `reply(JSONObject)` (metadata hoặc lỗi), sau đó body được đẩy dần qua
 * `deliver("chunk" | "end" | "error", id, data)`.
 * Headers trả về là mảng các cặp [[k, v], ...], key viết thường.
 */
class FetchBridge(
    private val userAgent: String,
    private val deliver: (event: String, id: String, data: JSONObject) -> Unit,
) {
    companion object {
        private const val TAG = "TMV"

        // Request header bị bỏ qua, không chuyển xuống HttpURLConnection.
        private val DROP_REQUEST_HEADERS = setOf(
            "accept-encoding", "content-length", "host", "connection", "transfer-encoding",
        )
    }

    private class Task(val id: String) {
        @Volatile var conn: HttpURLConnection? = null
        @Volatile var aborted = false
    }

    private val pool = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Entries leave through abort, shutdown or run's finally block; a second start with the same
     * id overwrites the earlier entry.
     */
    private val tasks = ConcurrentHashMap<String, Task>()
    @Volatile private var closed = false

    /** Bắt đầu 1 fetch. Kết quả đầu tiên luôn qua reply: metadata hoặc lỗi. */
    fun start(
        id: String, url: String, method: String, headers: JSONArray?, bodyB64: String?,
        reply: (JSONObject) -> Unit,
    ) {
        // After shutdown the reply runs at once on the caller's thread, not posted, with the same
        // shape as an aborted error reply.
        if (closed) {
            reply(JSONObject().put("ok", false).put("error", "AbortError").put("aborted", true))
            return
        }
        val task = Task(id)
        tasks[id] = task
        // Uppercasing lets run compare against "GET"/"HEAD", so "get" also skips the body.
        pool.execute { run(task, url, method.uppercase(Locale.ROOT), headers, bodyB64, reply) }
    }

    /** Huỷ theo id — ngắt kết nối đang chạy. */
    fun abort(id: String) {
        // An unknown or already finished id does nothing, and removing first makes a repeated
        // abort a no-op.
        val task = tasks.remove(id) ?: return
        cancel(task)
    }

    /** Đặt cờ huỷ + disconnect trên luồng worker, không chạy trên luồng gọi. */
    private fun cancel(t: Task) {
        t.aborted = true
        // If the worker has not stored conn yet, only the flag is set, and run's check right after
        // storing conn stops it.
        val conn = t.conn ?: return
        val job = Runnable { try { conn.disconnect() } catch (_: Exception) {} }
        // disconnect can block on the network, so it runs on the pool; after pool.shutdown execute
        // throws and a plain thread is used instead.
        try {
            pool.execute(job)
        } catch (e: RejectedExecutionException) {
            Thread(job).start() // pool đã shutdown → vẫn ngắt kết nối
        }
    }

    /**
     * closed is set first so post drops every later callback, then live connections are cut;
     * pool.shutdown accepts no new work but lets running workers finish.
     */
    fun shutdown() {
        closed = true
        for (t in tasks.values) cancel(t)
        tasks.clear()
        pool.shutdown()
    }

    /**
     * closed is checked again on the main thread so callbacks queued just before shutdown are
     * dropped too.
     */
    private fun post(block: () -> Unit) {
        if (closed) return
        main.post { if (!closed) block() }
    }

    private fun run(
        task: Task, url: String, method: String, headers: JSONArray?, bodyB64: String?,
        reply: (JSONObject) -> Unit,
    ) {
        var conn: HttpURLConnection? = null
        // Decides whether a failure goes to reply or to deliver "error", so reply is posted at
        // most once per fetch.
        var replied = false
        try {
            // A malformed URL throws here and becomes an error reply named after the exception
            // class.
            val parsedUrl = URL(url)
            if (task.aborted) throw InterruptedException("aborted")
            conn = parsedUrl.openConnection() as HttpURLConnection
            task.conn = conn // để abort() ngắt được kết nối đang chạy

            if (task.aborted) throw InterruptedException("aborted")

            conn.instanceFollowRedirects = true
            conn.connectTimeout = 30_000
            conn.readTimeout = 300_000
            conn.useCaches = false

            // setDoOutput chỉ bật khi thật sự gửi body (không với GET/HEAD).
            conn.requestMethod = method
            var hasUA = false
            headers?.let { arr ->
                for (i in 0 until arr.length()) {
                    val pair = arr.optJSONArray(i) ?: continue
                    val k = pair.optString(0)
                    val v = pair.optString(1)
                    // Entries that are not arrays or have an empty name are skipped, and a missing
                    // value is sent as an empty string.
                    if (k.isEmpty()) continue
                    val kl = k.lowercase(Locale.ROOT)
                    if (kl in DROP_REQUEST_HEADERS) continue
                    if (kl == "user-agent") hasUA = true
                    conn.addRequestProperty(k, v) // addRequestProperty: giữ đủ các header trùng tên
                }
            }
            // The caller's User-Agent in any letter case wins; only without one is the
            // constructor's value set.
            if (!hasUA) conn.setRequestProperty("User-Agent", userAgent)

            // Invalid base64 throws IllegalArgumentException, which ends in an error reply.
            val body = bodyB64?.let { Base64.decode(it, Base64.DEFAULT) }
            if (task.aborted) throw InterruptedException("aborted")
            if (body != null && method != "GET" && method != "HEAD") {
                conn.doOutput = true
                // The Content-Length comes from body.size, which is why a caller's content-length
                // is dropped.
                conn.setFixedLengthStreamingMode(body.size)
                val out = conn.outputStream
                if (task.aborted) { // hỏi lại ngay trước khi ghi body
                    try { conn.disconnect() } catch (_: Exception) {}
                    throw InterruptedException("aborted")
                }
                out.use { it.write(body) }
            }

            // Blocks until response headers arrive, after any redirects.
            val statusCode = conn.responseCode
            if (task.aborted) throw InterruptedException("aborted") // dừng trước khi đọc body

            // Giữ nguyên value và các cặp trùng tên; key null là dòng trạng thái → bỏ.
            val respHeaders = JSONArray()
            // Each value becomes its own pair, so two Set-Cookie headers give two ["set-cookie",
            // v] entries.
            for ((k, vals) in conn.headerFields) {
                if (k == null) continue
                for (v in vals) respHeaders.put(JSONArray().put(k.lowercase(Locale.ROOT)).put(v))
            }

            val meta = JSONObject()
                .put("ok", true)
                .put("status", statusCode)
                .put("statusText", conn.responseMessage ?: "")
                .put("headers", respHeaders)
                .put("url", conn.url?.toString() ?: url) // sau redirect

            replied = true // từ đây mọi kết thúc đều báo qua deliver
            post { reply(meta) }

            // inputStream can throw IOException on an error status, so errorStream is the
            // fallback; if that is null no chunks are sent, only "end".
            val stream = try {
                if (statusCode >= 400) conn.errorStream else conn.inputStream
            } catch (_: IOException) { conn.errorStream }
            if (stream != null) {
                stream.use { s ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        if (task.aborted) break // huỷ ở biên mỗi chunk
                        val n = s.read(buf)
                        if (n < 0) break
                        if (n == 0) continue
                        // A full 16384-byte read becomes 21848 characters; the new String is
                        // independent of buf, so the next read does not alter queued chunks.
                        val b64 = Base64.encodeToString(buf, 0, n, Base64.NO_WRAP)
                        post { deliver("chunk", task.id, JSONObject().put("b64", b64)) }
                    }
                }
            }
            // An abort seen at a chunk boundary ends the stream as an aborted "error", not "end".
            if (task.aborted) {
                post { deliver("error", task.id, JSONObject().put("message", "AbortError").put("aborted", true)) }
            } else {
                post { deliver("end", task.id, JSONObject()) }
            }
        } catch (e: Exception) {
            // Báo lỗi — chỉ log HOST, không log URL (có thể chứa token).
            val aborted = task.aborted
            if (!aborted) Log.w(TAG, "Lỗi mạng tới ${hostOf(url)}: ${e.javaClass.simpleName}")
            if (!replied) {
                val errReply = JSONObject()
                    .put("ok", false)
                    .put("error", if (aborted) "AbortError" else e.javaClass.simpleName)
                    .put("aborted", aborted)
                post { reply(errReply) }
            } else {
                val data = JSONObject()
                    .put("message", if (aborted) "AbortError" else e.javaClass.simpleName)
                    .put("aborted", aborted)
                post { deliver("error", task.id, data) }
            }
        } finally {
            // Runs on success too, so the id is released (unless a later start took it over) and
            // the socket closed.
            tasks.remove(task.id, task)
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    private fun hostOf(url: String): String =
        try { URL(url).host } catch (_: Exception) { "?" }
}
