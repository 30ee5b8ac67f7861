/*
 * Shared singleton state linking the page and the background service: commands go out through
 * onCommand, and the page reports title, subtitle and playing through update(), which stores all
 * three and fires onChanged.
 */
package com.syroro.thuyetminhviet

/**
 * Cầu nối trong tiến trình giữa trang (nguồn trạng thái phát) với Activity và dịch vụ nền.
 *
 * Lệnh từ dịch vụ đi qua PlaybackHub.onCommand tới trang, rồi trang báo trạng thái mới
 * qua update().
 */
object PlaybackHub {
    /** Dịch vụ phát nền đang chạy hay không. */
    val running: Boolean get() = PlaybackService.running

    /** Lệnh điều khiển: "play" | "pause" | "close". */
    var onCommand: ((action: String) -> Unit)? = null

    var title: String = ""
    var subtitle: String = ""
    var playing: Boolean = false

    /** Chỉ được gọi khi trạng thái thật sự thay đổi. */
    internal var onChanged: (() -> Unit)? = null
    fun update(title: String = this.title, subtitle: String = this.subtitle, playing: Boolean = this.playing) {
        // Unchanged values return early, so onChanged runs only on a real change.
        if (title == this.title && subtitle == this.subtitle && playing == this.playing) return
        this.title = title; this.subtitle = subtitle; this.playing = playing
        onChanged?.invoke()
    }
}
