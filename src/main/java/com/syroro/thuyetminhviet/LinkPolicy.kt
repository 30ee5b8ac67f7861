/*
 * Sorts URIs into in-app, external, system or blocked. Only http and https go on to a host check,
 * mailto and tel go to the system, and every other scheme is blocked. A host matches the list
 * exactly or as a subdomain.
 */
package com.syroro.thuyetminhviet

import android.net.Uri
import java.util.Locale

/** Phân loại link: mở trong app, mở ngoài, giao hệ thống hay chặn. */
object LinkPolicy {
    enum class Decision { IN_APP, EXTERNAL, SYSTEM, BLOCK }

    private val inAppHosts = listOf(
        "youtube.com", "youtu.be", "google.com", "google.com.vn",
        "gstatic.com", "youtube-nocookie.com",
    )

    fun isYoutube(uri: Uri): Boolean {
        val h = uri.host?.lowercase(Locale.ROOT) ?: return false
        // youtube-nocookie.com does not count here, though decide opens it in the app.
        return h == "youtube.com" || h.endsWith(".youtube.com") || h == "youtu.be"
    }

    fun decide(uri: Uri): Decision {
        when (uri.scheme?.lowercase(Locale.ROOT)) {
            "http", "https" -> Unit
            "mailto", "tel" -> return Decision.SYSTEM
            else -> return Decision.BLOCK // intent://, javascript:, file://...
        }
        val h = uri.host?.lowercase(Locale.ROOT) ?: return Decision.BLOCK
        // The "." prefix makes m.youtube.com match, while notyoutube.com does not.
        if (inAppHosts.any { h == it || h.endsWith(".$it") }) return Decision.IN_APP
        return Decision.EXTERNAL
    }

    /** Link rút gọn youtu.be → trang xem video m.youtube.com. */
    fun normalizeYoutube(uri: Uri): Uri {
        val h = uri.host?.lowercase(Locale.ROOT) ?: return uri
        if (h == "youtu.be") {
            val id = uri.pathSegments.firstOrNull()
            if (id != null) return Uri.parse("https://m.youtube.com/watch?v=$id")
        }
        return uri
    }
}
