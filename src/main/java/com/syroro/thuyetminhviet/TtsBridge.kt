/*
 * Wraps Android TextToSpeech so that callers can list voices, speak utterances by uid, and get
 * per-utterance events back through emit, each tagged with the context that started it.
 * Initialisation finishes asynchronously in onInit. Until then, voices() requests wait in a queue,
 * and speak() reports an error. The owners map links each uid to its caller. Progress callbacks
 * from the engine go through send, which posts to the main looper. There, send looks up the owner,
 * releases the uid when the utterance is finished, and calls emit.
 */
package com.syroro.thuyetminhviet

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Bọc TextToSpeech thành API giống Web Speech: giọng (voices()), nói (speak(uid…))
 * và phát lại sự kiện từng utterance (tts.event).
 *
 * Sự kiện của utterance được chuyển về luồng chính trước khi gọi emit.
 */
class TtsBridge(
    context: Context,
    private val mute: Boolean,
    private val emit: (kind: EngineContextKind, cmd: String, payload: JSONObject) -> Unit
) : TextToSpeech.OnInitListener {

    companion object { private const val TAG = "TMV" }

    /**
     * Used to post init results and utterance events to the main thread, where ready, owners and
     * currentUid are updated.
     */
    private val main = Handler(Looper.getMainLooper())
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext, this)
    /**
     * Together with failed this gives three states: both false means the engine is still starting,
     * ready means usable, and failed means init returned a non-success status.
     */
    private var ready = false
    private var failed = false
    // Hàng đợi các yêu cầu voices() khi engine chưa khởi động xong
    private val waiting = ArrayList<(JSONObject) -> Unit>()
    /** uid → context đã phát (để phát tts.event đúng nơi). */
    private val owners = HashMap<String, EngineContextKind>()
    /** uid đang được đọc. */
    private var currentUid: String? = null
    /** Các context đã hỏi danh sách giọng, để phát sự kiện "giọng đã đổi". */
    private val askers = HashSet<EngineContextKind>()

    override fun onInit(status: Int) {
        // Posted so that the state flags, the waiting queue and the askers broadcast change on the
        // main thread, in order with later utterance events.
        main.post {
            ready = (status == TextToSpeech.SUCCESS)
            failed = !ready
            if (ready) {
                tts.setOnUtteranceProgressListener(listener)
            } else {
                Log.w(TAG, "TextToSpeech không khởi động được ($status)")
            }
            val v = voicesJson()
            // The queue is copied and cleared before the replies run, so a reply that calls
            // voices() again is not added to the list being drained.
            val pending = waiting.toList()
            waiting.clear()
            pending.forEach { it(v) }
            // Báo danh sách giọng mới cho mọi context đã hỏi.
            askers.forEach { emit(it, "tts.voiceschanged", v) }
        }
    }

    /** Danh sách giọng (synthesisVoice) tương tự speechSynthesis.getVoices(). */
    fun voices(asker: EngineContextKind, reply: (JSONObject) -> Unit) {
        askers += asker
        // On failure, waiting replies and later calls both receive {"ready":false,"voices":[]}.
        if (!ready && !failed) { waiting += reply; return }
        reply(voicesJson())
    }

    private fun voicesJson(): JSONObject {
        val arr = JSONArray()
        if (ready) {
            // Giọng mặc định; lỗi khi hỏi thì coi như không có.
            val defaultName = try {
                tts.defaultVoice?.name
            } catch (e: Exception) {
                null
            }
            // Danh sách giọng; lỗi khi hỏi thì trả danh sách rỗng.
            val availableVoices = try {
                tts.voices
            } catch (e: Exception) {
                null
            }
            // Voices are sorted by name so the order is stable. A voice flagged notInstalled is
            // skipped, and "default" is true only for the voice whose name equals the engine's
            // default voice name.
            availableVoices?.sortedBy { it.name }?.forEach { v ->
                // notInstalled = chỉ niêm yết, chưa cài: bỏ qua.
                if (v.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) == true)
                    return@forEach
                arr.put(JSONObject()
                    .put("name", v.name)
                    .put("lang", v.locale.toLanguageTag())
                    .put("localService", !v.isNetworkConnectionRequired)
                    .put("default", v.name == defaultName))
            }
        }
        return JSONObject().put("ready", ready).put("voices", arr)
    }

    /** Phát một utterance mới (ngắt câu đang đọc), tương tự speechSynthesis.speak(). */
    fun speak(owner: EngineContextKind, p: JSONObject) {
        val uid = p.optString("uid")
        // A request without a uid is dropped silently, because no event could be addressed to it.
        if (uid.isEmpty()) return
        if (!ready) {
            // The owner is not recorded here, so this error is the only event for that uid.
            emit(owner, "tts.event",
                JSONObject().put("uid", uid).put("type", "error").put("error", "synthesis-unavailable"))
            return
        }
        owners[uid] = owner
        val voiceName = p.optString("voice")
        // If the named voice is missing or the lookup throws, the language is used instead. A
        // missing or empty lang falls back to vi-VN.
        val voice: Voice? = if (voiceName.isNotEmpty()) try {
            tts.voices?.firstOrNull { it.name == voiceName }
        } catch (e: Exception) {
            null
        } else null
        if (voice != null) tts.voice = voice
        else tts.language = Locale.forLanguageTag(p.optString("lang", "vi-VN").ifEmpty { "vi-VN" })
        // Giới hạn rate 0.1–6, pitch 0.1–2
        tts.setSpeechRate((p.optDouble("rate", 1.0)).toFloat().coerceIn(0.1f, 6.0f))
        // Out-of-range values are clamped, for example rate 10 becomes 6.0 and pitch 0 becomes
        // 0.1.
        tts.setPitch((p.optDouble("pitch", 1.0)).toFloat().coerceIn(0.1f, 2.0f))
        // mute: phát ở âm lượng 0
        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,
                if (mute) 0f else p.optDouble("volume", 1.0).toFloat().coerceIn(0f, 1f))
        }
        currentUid = uid
        // QUEUE_FLUSH cuts off the previous utterance, whose own stop event then releases its uid
        // through send. If the call fails immediately, this uid is unregistered and the error is
        // emitted synchronously.
        if (tts.speak(p.optString("text"), TextToSpeech.QUEUE_FLUSH, params, uid) != TextToSpeech.SUCCESS) {
            owners.remove(uid); if (currentUid == uid) currentUid = null
            emit(owner, "tts.event",
                JSONObject().put("uid", uid).put("type", "error").put("error", "synthesis-failed"))
        }
    }

    /** Dừng utterance đang đọc, chỉ khi [owner] là chủ của nó. */
    fun stop(owner: EngineContextKind, uid: String) {
        if (!ready || uid.isEmpty()) return
        // Only the current uid, and only if it belongs to the caller, is stopped. The "stop" event
        // comes later through onStop.
        if (uid == currentUid && owners[uid] == owner) tts.stop()
    }

    /** Dừng câu đang đọc của riêng [owner] và quên mọi uid của nó. */
    fun stopOwner(owner: EngineContextKind) {
        val uid = currentUid
        if (ready && uid != null && owners[uid] == owner) tts.stop()
        // Once the owner's uids are removed, any later engine events for them find no owner in
        // send and are dropped, so this owner receives no "stop" event.
        owners.entries.removeAll { it.value == owner }
        if (uid != null && uid !in owners) currentUid = null
    }

    fun shutdown() {
        // Lỗi khi tắt TTS thì bỏ qua.
        try {
            // Shutdown exceptions are swallowed.
            tts.shutdown()
        } catch (e: Exception) {
        }
    }

    private fun send(uid: String?, type: String, extra: JSONObject.() -> Unit = {}, done: Boolean = false) {
        uid ?: return
        main.post {
            if (done && currentUid == uid) currentUid = null
            // When done is true, the mapping is removed so each uid gets at most one terminal
            // event. When no owner is found, the event is discarded.
            val owner = (if (done) owners.remove(uid) else owners[uid]) ?: return@post
            val payload = JSONObject().put("uid", uid).put("type", type)
            payload.extra()
            emit(owner, "tts.event", payload)
        }
    }

    private val listener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) { send(utteranceId, "start") }
        override fun onDone(utteranceId: String?) { send(utteranceId, "end", done = true) }
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            send(utteranceId, "error", { put("error", "synthesis-failed") }, done = true)
        }
        override fun onError(utteranceId: String?, errorCode: Int) {
            val kind = when (errorCode) {
                // Network and timeout codes map to "network". All other codes map to
                // "synthesis-failed".
                TextToSpeech.ERROR_NETWORK, TextToSpeech.ERROR_NETWORK_TIMEOUT -> "network"
                // Các lỗi khác: câu này không tổng hợp được.
                else -> "synthesis-failed"
            }
            send(utteranceId, "error", { put("error", kind) }, done = true)
        }
        override fun onStop(utteranceId: String?, interrupted: Boolean) { send(utteranceId, "stop", done = true) }
        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frameIndex: Int) {
            // Range events are forwarded only on API 26 and later, and carry just the start offset
            // as charIndex.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                send(utteranceId, "range", { put("charIndex", start) })
            }
        }
    }
}
