/*
 * Synthesises Vietnamese speech offline with ONNX Runtime, using the Kokoro model and voice packs
 * bundled in the app assets. handle() takes requests on the calling thread, does only cheap
 * validation there, and posts everything that touches the model onto one HandlerThread, so the
 * session, model buffer and pack cache are only ever used by that thread. A synth job loads the
 * session on demand, trying backends in order, and loads a cached voice pack. It then runs one
 * inference per chunk, joins the samples, converts them to 16-bit PCM and returns them
 * Base64-encoded in a JSONObject on the main looper. Cancellation goes through KokoroCancels: the
 * ID is tracked before posting, checked before each chunk, and the live RunOptions is registered
 * so a cancel can stop an inference in progress.
 */
package com.syroro.thuyetminhviet

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtLoggingLevel
import ai.onnxruntime.OrtSession
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.nio.channels.FileChannel
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Đường chạy offline: Kokoro qua ONNX Runtime, mô hình đóng gói trong app.
 * Mọi việc nặng chạy tuần tự trên một luồng worker riêng, nên các yêu cầu xếp hàng
 * và không đụng mô hình cùng lúc.
 */
class KokoroEngine(
    private val appContext: Context,
    private val debugMute: Boolean,
    // "xnnpack" | "nnapi" | "cpu": thứ tự backend thử khi nạp (tự hạ về CPU).
    private val backendPref: String?,
) {
    /**
     * The thread starts when the engine is built and ends only through shutdown(); every mutable
     * field below is read and written only from tasks posted to this worker.
     */
    private val thread = HandlerThread("tmv-kokoro").apply { start() }
    private val worker = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())

    private var env: OrtEnvironment? = null
    /**
     * The mapped or copied model bytes are kept alongside the session so the buffer stays
     * referenced while the session exists; unload() drops both together.
     */
    private var modelBuffer: ByteBuffer? = null
    private var session: OrtSession? = null
    private var backend: String? = null
    /**
     * Counts WAV dumps for numbering the file names and enforcing the cap in dumpWav.
     */
    private var dumped = 0
    /**
     * Decoded voice packs keyed by voice name, filled lazily by voicePack and cleared on unload.
     */
    private val packs = HashMap<String, FloatArray>()
    private val cancels = KokoroCancels()

    /** Nhận các op kokoro.synth/status/unload/lexicon/cancel.
     *  Kết quả của việc chạy trên worker được trả về luồng main. */
    fun handle(op: String, p: JSONObject, reply: (Any?, String?) -> Unit) {
        // Worker results are marshalled back to the main looper; the direct reply calls below run
        // synchronously on whatever thread called handle().
        val deliver: (Any?, String?) -> Unit = { v, e -> main.post { reply(v, e) } }
        when (op) {
            "kokoro.synth" -> {
                val rawChunks = p.optJSONArray("ids")
                    ?: return reply(null, "Thiếu mã âm")
                // Invalid input is rejected before anything is queued, so a bad request never
                // waits behind other work.
                if (rawChunks.length() == 0) return reply(null, "Thiếu mã âm")
                val chunks = try {
                    parseChunks(rawChunks)
                } catch (e: Exception) {
                    return reply(null, "Mã âm không hợp lệ")
                }
                // A missing or empty voice both fall back to duc_duy; an unknown name is only
                // rejected later, inside synth on the worker.
                val voice = p.optString("voice", "duc_duy").ifEmpty { "duc_duy" }
                val speed = p.optDouble("speed", 1.0).toFloat()
                // Có reqId thì theo dõi ngay, để huỷ được cả trước khi việc bắt đầu chạy.
                val reqId = if (p.has("reqId")) p.optInt("reqId") else null
                if (reqId != null) cancels.track(reqId)
                // Jobs run in posting order, so a synth request queues behind any earlier synth,
                // unload or lexicon task.
                worker.post {
                    try {
                        deliver(synth(chunks, voice, speed, reqId), null)
                    } catch (e: Throwable) {
                        try {
                            // A failure is reported as CANCELLED whenever the ID was cancelled,
                            // even if the exception came from a terminated inference rather than
                            // from the cancel check, so callers see a single cancel result.
                            if (cancels.isCancelled(reqId)) {
                                val where = if (e is KokoroCancels.Cancelled) "bỏ trước khi chạy"
                                            else "ngắt giữa đoạn (${message(e)})"
                                Log.i(TAG, "[tmv] kokoro bỏ việc đã huỷ reqId=$reqId: $where")
                                deliver(null, CANCELLED)
                            } else deliver(null, message(e))
                        } finally {
                            // The ID is released in finally so that it is not left tracked even if
                            // deliver throws.
                            if (reqId != null) cancels.finish(reqId)
                        }
                        return@post
                    }
                    if (reqId != null) cancels.finish(reqId) // thành công cũng phải dọn ID
                }
            }
            "kokoro.status" ->
                worker.post {
                    deliver(JSONObject()
                        .put("backend", backend ?: JSONObject.NULL)
                        .put("loaded", session != null), null)
                }
            "kokoro.unload" ->
                worker.post { unload(); deliver(null, null) }
            "kokoro.lexicon" ->
                worker.post {
                    try {
                        val text = appContext.assets.open("$DIR/$LEXICON")
                            .use { String(it.readBytes(), Charsets.UTF_8) }
                        deliver(text, null)
                    } catch (e: Exception) {
                        deliver(null, "Không đọc được bảng tra âm trong gói app")
                    }
                }
            "kokoro.cancel" -> {
                if (p.has("reqId")) cancels.cancel(p.optInt("reqId"))
                reply(null, null)
            }
            else -> reply(null, "Không hỗ trợ: $op")
        }
    }

    /**
     * Because this is posted, work already queued still runs first, and quitSafely lets the looper
     * finish pending messages before stopping.
     */
    fun shutdown() {
        // Dọn session trên worker rồi dừng luồng.
        worker.post { unload(); thread.quitSafely() }
    }

    @Throws(Exception::class)
    private fun synth(chunks: List<LongArray>, voice: String, speed: Float, reqId: Int?): JSONObject {
        // Checked before loading, so an unknown voice never triggers a model load.
        if (voice !in VOICES) throw KokoroException("Không có giọng $voice")
        cancels.check(reqId)
        val t0 = SystemClock.elapsedRealtime()
        // Records whether this call had to load the session; loadMs and the CPU retry both depend
        // on it.
        val wasCold = session == null
        load(null)
        val loadMs = if (wasCold) (SystemClock.elapsedRealtime() - t0).toDouble() else 0.0
        val pack = voicePack(voice)
        var runStart = SystemClock.elapsedRealtime()
        // Lần chạy đầu sau khi nạp mà lỗi trên backend khác CPU thì nạp lại bằng CPU và chạy lại.
        val floats = try {
            // Backend fallback applies only to the first run after a fresh load. Once a session
            // has succeeded, later errors are passed on unchanged.
            runAll(chunks, pack, speed, reqId)
        } catch (e: Throwable) {
            // Việc đã bị huỷ thì không chạy lại.
            if (!wasCold || backend == "cpu" || cancels.isCancelled(reqId)) throw e
            Log.w(TAG, "Kokoro: $backend chạy lỗi (${message(e)}), chuyển sang CPU")
            // The failed session is discarded and CPU is forced. Because unload() also clears
            // packs, the pack variable above is reused as is rather than fetched again.
            unload()
            load(listOf("cpu"))
            // The timer restarts so runMs measures only the successful CPU pass.
            runStart = SystemClock.elapsedRealtime()
            runAll(chunks, pack, speed, reqId)
        }
        val runMs = (SystemClock.elapsedRealtime() - runStart).toDouble()
        // Duration comes from the sample count at 24 kHz: 48000 floats give 2000 ms, and a 500 ms
        // run then gives an RTF of 0.25.
        val audioMs = floats.size * 1000.0 / SAMPLE_RATE
        val rtf = if (audioMs > 0) runMs / audioMs else 0.0
        Log.i(TAG, "[tmv] kokoro ${backend ?: "?"} $voice ${chunks.size} đoạn, "
            + "âm %.0f ms, chạy %.0f ms (RTF %.3f), nạp %.0f ms".format(
            Locale.ROOT, audioMs, runMs, rtf, loadMs))
        val pcm16 = pcm16(floats)
        if (debugMute) dumpWav(pcm16, voice)
        return JSONObject()
            .put("pcm16", Base64.encodeToString(pcm16, Base64.NO_WRAP))
            .put("backend", backend ?: "cpu")
            .put("runMs", runMs)
            .put("loadMs", loadMs)
    }

    // Chạy lần lượt từng lô (kiểm tra huỷ trước mỗi lô) rồi nối kết quả.
    private fun runAll(
        chunks: List<LongArray>, pack: FloatArray, speed: Float, reqId: Int?,
    ): FloatArray {
        // Chunks are run strictly one after another on this thread; a cancel between chunks throws
        // at check() and discards the parts already produced.
        val parts = chunks.map { chunk ->
            cancels.check(reqId)
            run(chunk, pack, speed, reqId)
        }
        // The output is sized once from the total length, and each part is copied at the running
        // offset, e.g. parts of 100 and 50 samples fill 0..99 and 100..149.
        val out = FloatArray(parts.sumOf { it.size })
        var offset = 0
        for (part in parts) {
            part.copyInto(out, offset)
            offset += part.size
        }
        return out
    }

    private fun load(forcedOrder: List<String>?) {
        // Calling this again is cheap while a session exists; after unload() the next call reloads
        // from scratch.
        if (session != null) return
        val environment = env ?: OrtEnvironment.getEnvironment(
            OrtLoggingLevel.ORT_LOGGING_LEVEL_WARNING, "tmv-kokoro").also { env = it }
        // The environment and model buffer are cached separately from the session, so a backend
        // retry reuses the bytes without reading the asset again.
        val model = modelBuffer ?: try {
            mapModel().also { modelBuffer = it } // giữ tới unload
        } catch (e: Exception) {
            throw KokoroException(
                "Không chạy được mô hình giọng (thiếu tệp mô hình trong gói app: ${message(e)})")
        }
        val errors = ArrayList<String>()
        // The first backend that creates a session wins. With the default order, an XNNPACK
        // failure is logged and CPU is tried next; "cpu" adds no provider, so the session uses
        // ORT's default CPU execution.
        for (b in forcedOrder ?: backendOrder()) {
            try {
                val opts = OrtSession.SessionOptions()
                // use closes the SessionOptions once createSession returns, whether it succeeded
                // or threw.
                session = opts.use { o ->
                    o.setIntraOpNumThreads(threads())
                    o.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                    when (b) {
                        "xnnpack" -> o.addXnnpack(mapOf("intra_op_num_threads" to threads().toString()))
                        "nnapi" -> o.addNnapi()
                    }
                    environment.createSession(model, o)
                }
                backend = b
                Log.i(TAG, "Kokoro: nạp mô hình bằng $b, ${threads()} luồng")
                return
            } catch (e: Throwable) {
                errors.add("$b: ${message(e)}")
                Log.w(TAG, "Kokoro: không nạp được bằng $b: ${message(e)}")
            }
        }
        // Reached only when every backend failed; the message lists each backend's error,
        // separated by semicolons.
        throw KokoroException("Không chạy được mô hình giọng (${errors.joinToString("; ")})")
    }

    private fun mapModel(): ByteBuffer {
        val am = appContext.assets
        // Không nén → map được. Đã nén thì đọc hết rồi copy vào bộ đệm direct.
        try {
            // openFd works only for assets stored uncompressed in the APK; the startOffset and
            // length select the model's bytes within the APK file, and the mapping avoids copying
            // them into the heap.
            am.openFd("$DIR/$MODEL").use { fd ->
                FileInputStream(fd.fileDescriptor).channel.use { ch ->
                    return ch.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.length)
                }
            }
        } catch (_: FileNotFoundException) {
            // đã nén → đường copy dưới đây
        }
        // For a compressed asset the whole model is read into memory, then copied into a direct
        // buffer, and flip() sets the limit to the byte count so the buffer is read from position
        // 0.
        val bytes = am.open("$DIR/$MODEL").use { it.readBytes() }
        val direct = ByteBuffer.allocateDirect(bytes.size).put(bytes)
        direct.flip()
        return direct
    }

    private fun unload() {
        // Errors from close are ignored so that the fields below are always reset and the next
        // load() starts fresh.
        try { session?.close() } catch (_: Exception) {}
        session = null
        backend = null
        modelBuffer = null
        packs.clear()
    }

    /** Gói giọng: (PACK_ROWS, STYLE_DIM) float32 little-endian = trọn file .bin. */
    private fun voicePack(voice: String): FloatArray {
        // Cache hits return the same array instance; callers only read it.
        packs[voice]?.let { return it }
        val bytes = try {
            appContext.assets.open("$DIR/$voice.bin").use { it.readBytes() }
        } catch (e: Exception) {
            throw KokoroException("Không có giọng $voice")
        }
        // A pack must be exactly 510 rows of 256 float32 values, i.e. 522240 bytes; anything else
        // is rejected before decoding.
        if (bytes.size != PACK_ROWS * STYLE_DIM * 4) {
            throw KokoroException("Gói giọng $voice sai kích thước")
        }
        val floats = FloatArray(PACK_ROWS * STYLE_DIM)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(floats)
        packs[voice] = floats
        return floats
    }

    /** Một lần suy luận: đưa input_ids/ref_s/speed, lấy output "waveform". */
    private fun run(ids: LongArray, pack: FloatArray, speed: Float, reqId: Int?): FloatArray {
        val sess = session ?: throw KokoroException("Mô hình chưa nạp")
        val e = env ?: throw KokoroException("Mô hình chưa nạp")
        // A chunk needs at least 3 IDs and at most PACK_ROWS; the row index below is derived from
        // this length.
        if (ids.size < 3 || ids.size > PACK_ROWS) {
            throw KokoroException("Độ dài mã âm không hợp lệ: ${ids.size}")
        }
        // The style row is the chunk length minus 2, which is presumably the token count inside
        // the two end markers. A 12-ID chunk uses row 10, i.e. floats 2560..2815 of the pack.
        val row = minOf(ids.size - 2, PACK_ROWS - 1)
        // Hàng style chọn theo độ dài lô.
        val styleRow = pack.copyOfRange(row * STYLE_DIM, row * STYLE_DIM + STYLE_DIM)
        // NaN or infinite speed becomes 1.0; other values are clamped, so 3.0 runs at 2.0 and 0.1
        // at 0.5.
        val s = if (speed.isFinite()) speed.coerceIn(0.5f, 2.0f) else 1.0f

        // The tensors are shaped [1, n] for the IDs, [1, 256] for the style and a scalar for the
        // speed, and use closes each native tensor on every exit path.
        OnnxTensor.createTensor(e, LongBuffer.wrap(ids), longArrayOf(1, ids.size.toLong())).use { input ->
            OnnxTensor.createTensor(e, FloatBuffer.wrap(styleRow), longArrayOf(1, STYLE_DIM.toLong())).use { ref ->
                OnnxTensor.createTensor(e, FloatBuffer.wrap(floatArrayOf(s)), longArrayOf()).use { speedTensor ->
                    OrtSession.RunOptions().use { ro ->
                        // Đăng ký setTerminate để lệnh huỷ ngắt được lần chạy đang dở.
                        cancels.running(reqId, ro::setTerminate)
                        try {
                            // This check follows registration, so a cancel that arrives before
                            // registration is caught here, and one that arrives after can
                            // terminate the run.
                            cancels.check(reqId)
                            sess.run(
                                mapOf("input_ids" to input, "ref_s" to ref, "speed" to speedTensor),
                                setOf("waveform"), ro,
                            ).use { results ->
                                val out = results.get("waveform").orElse(null) as? OnnxTensor
                                    ?: throw KokoroException("Mô hình không trả âm thanh")
                                // The samples are copied into a Kotlin array before results
                                // closes, since the tensor's buffer is not used after that.
                                val buf = out.floatBuffer
                                val wave = FloatArray(buf.remaining())
                                buf.get(wave)
                                return wave
                            }
                        } finally {
                            // Unregisters the RunOptions after every run, successful or not, so a
                            // later cancel cannot reach this closed RunOptions.
                            cancels.running(null, null)
                        }
                    }
                }
            }
        }
    }

    /** Thứ tự backend thử khi nạp theo backendPref; pref lạ thử xnnpack trước rồi CPU. */
    private fun backendOrder(): List<String> = when (backendPref) {
        "cpu" -> listOf("cpu")
        "nnapi" -> listOf("nnapi", "cpu")
        else -> listOf("xnnpack", "cpu")
    }

    /** Mỗi đoạn một lô: mảng JSON → LongArray. */
    private fun parseChunks(raw: JSONArray): List<LongArray> = (0 until raw.length()).map { i ->
        val seg = raw.getJSONArray(i)
        LongArray(seg.length()) { seg.getLong(it) }
    }

    /** Ghi âm đã tổng hợp ra tệp WAV để debug. */
    private fun dumpWav(pcm16: ByteArray, voice: String) {
        // The counter is incremented before writing, so failed writes still use up one of the 30
        // slots and file numbers start at 001.
        if (dumped >= 30) return // tối đa 30 tệp
        dumped++
        try {
            val dir = File(appContext.filesDir, "kokoro-wav")
            dir.mkdirs()
            // Standard 44-byte PCM WAV header: mono, 16-bit, 24000 Hz, byte rate 48000, block
            // align 2, RIFF size 36 plus the data length.
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()); putInt(36 + pcm16.size)
                put("WAVE".toByteArray()); put("fmt ".toByteArray())
                putInt(16); putShort(1); putShort(1)
                putInt(SAMPLE_RATE); putInt(SAMPLE_RATE * 2)
                putShort(2); putShort(16)
                put("data".toByteArray()); putInt(pcm16.size)
            }
            File(dir, "%03d-%s.wav".format(Locale.ROOT, dumped, voice)).outputStream().use {
                it.write(header.array()); it.write(pcm16)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Kokoro: không ghi được WAV: ${message(e)}")
        }
    }

    private class KokoroException(msg: String) : Exception(msg)

    companion object {
        private const val TAG = "TMV"
        const val SAMPLE_RATE = 24000
        const val PACK_ROWS = 510
        const val STYLE_DIM = 256
        const val DIR = "kokoro"
        const val MODEL = "kokoro_vi.int8.onnx"
        const val LEXICON = "lexicon.txt"

        // Lỗi trả về khi việc đã bị huỷ.
        const val CANCELLED = "KOKORO_CANCELLED"

        /** Các giọng có gói trong app. */
        val VOICES = setOf(
            "duc_duy", "diem_trinh", "hung_thinh",
            "manh_dung", "phat_tai", "thanh_dat", "tuan_ngoc",
            "duc_an", "mai_linh", "mai_loan", "my_yen", "ngoc_huyen", "thuc_trinh",
            "storyvert",
        )

        /** Số luồng suy luận: số nhân, kẹp trong 1..4. */
        fun threads(): Int =
            Runtime.getRuntime().availableProcessors().coerceIn(1, 4)

        /** Float → int16 LE: Infinity/NaN về 0, kẹp trong [-1, 1]. */
        fun pcm16(pcm: FloatArray): ByteArray {
            val out = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (f in pcm) {
                val safe = if (f.isFinite()) f else 0f
                val c = safe.coerceIn(-1f, 1f)
                // Scaling is asymmetric, so -1 maps to -32768 and 1 maps to 32767; for example 0.5
                // gives round(16383.5) = 16384.
                out.putShort(Math.round(c * (if (c < 0) 32768f else 32767f)).toShort())
            }
            return out.array()
        }

        /**
         * Falls back to the class name when an exception has no message, so log and error text
         * never show null.
         */
        fun message(e: Throwable): String = e.message ?: e.javaClass.simpleName
    }
}
