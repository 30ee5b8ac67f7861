/*
 * Runs a foreground media service that mirrors PlaybackHub state into a MediaSession, a
 * notification and wake and Wi-Fi locks. Callers use the companion start() and stop(), which set
 * the active flag that the service checks after entering the foreground. Commands from
 * notification buttons, media session callbacks and task removal are posted to the main thread and
 * handed to PlaybackHub.onCommand. The page then calls PlaybackHub.update, whose onChanged hook
 * runs refresh() to rebuild the session state, the locks and the notification.
 */
package com.syroro.thuyetminhviet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

/**
 * Dịch vụ phát nền: giữ thông báo tiền cảnh, phiên media cho màn hình khóa,
 * WakeLock và Wi-Fi lock khi đang phát. Lệnh từ thông báo/phiên media được
 * chuyển tới PlaybackHub.onCommand.
 */
class PlaybackService : Service() {
    companion object {
        const val CHANNEL_ID = "phat-nen"
        const val NOTIFICATION_ID = 1201
        const val ACTION_PLAY = "com.syroro.thuyetminhviet.PLAY"
        const val ACTION_PAUSE = "com.syroro.thuyetminhviet.PAUSE"
        const val ACTION_CLOSE = "com.syroro.thuyetminhviet.CLOSE"
        private const val CUSTOM_CLOSE = "close"
        /**
         * 3 × 60 × 60 × 1000 = 10,800,000 ms; the wake lock releases itself after this even if no
         * pause arrives.
         */
        private const val WAKE_TIMEOUT_MS = 3L * 60 * 60 * 1000   // 3 giờ

        /**
         * running follows the service's real lifetime (onCreate to onDestroy), while active
         * records whether callers still want it; the two can differ briefly.
         */
        @Volatile var running = false
            private set
        @Volatile var active = false
            private set   // từ start() đến stop(): dịch vụ có nên chạy hay không

        /**
         * Idempotent: an existing channel is left untouched, so its name, importance and
         * visibility are only applied the first time.
         */
        fun ensureChannel(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Phát nền", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Điều khiển video và thuyết minh khi app chạy nền"
                    setShowBadge(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                })
        }

        // Trả false nếu hệ thống không cho khởi động dịch vụ.
        fun start(ctx: Context): Boolean {
            // Set before the start request because onStartCommand runs later and checks it; on
            // failure it is reset so the service is not considered wanted.
            active = true
            return try {
                val intent = Intent(ctx, PlaybackService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
                else ctx.startService(intent)
                true
            } catch (e: Exception) { active = false; Log.w("TMV", "Không khởi động được phát nền: ${e.javaClass.simpleName}"); false }
        }
        /**
         * Clearing running here makes a second stop() a no-op; stopService is skipped while the
         * service has not yet been created.
         */
        fun stop(ctx: Context) { if (active || running) { active = false; if (running) { running = false; ctx.stopService(Intent(ctx, PlaybackService::class.java)) } } }
    }

    private lateinit var session: MediaSession
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        // Set in onCreate as well as onStartCommand, so PlaybackHub.running reads true as soon as
        // the instance exists.
        running = true
        ensureChannel(this)
        session = MediaSession(this, "ThuyetMinhViet").also {
            it.setCallback(object : MediaSession.Callback() {
                override fun onPlay() = command("play")
                override fun onPause() = command("pause")
                override fun onStop() = command("close")
                override fun onCustomAction(action: String, extras: Bundle?) {
                    if (action == CUSTOM_CLOSE) command("close")
                }
            })
            it.setSessionActivity(openAppIntent())
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                it.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            it.isActive = true
        }
        // Every real state change from PlaybackHub.update now republishes session, locks and
        // notification through refresh().
        PlaybackHub.onChanged = { refresh() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY: hệ điều hành không tự khởi động lại dịch vụ.
        running = true
        // Gọi startForeground trước tiên, kể cả khi sau đó dịch vụ sẽ tự dừng,
        // vì startForegroundService yêu cầu điều này.
        val notification = buildNotification()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            else startForeground(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.w("TMV", "Không vào được tiền cảnh: ${e.javaClass.simpleName}")
            // Without foreground status the service cannot stay running, so it marks itself
            // unwanted and stops.
            active = false; stopSelf(); return START_NOT_STICKY
        }
        // If stop() ran between start() and this call, active is already false; the foreground
        // call above still had to happen first, then the service stops itself.
        if (!active) { stopSelf(); return START_NOT_STICKY }
        // Notification button taps arrive here as intents carrying these actions; an intent with
        // no action only refreshes.
        when (intent?.action) {
            ACTION_PLAY -> command("play")
            ACTION_PAUSE -> command("pause")
            ACTION_CLOSE -> command("close")
        }
        refresh()
        return START_NOT_STICKY
    }

    // Lệnh được chuyển tới PlaybackHub.onCommand; trạng thái mới quay lại qua PlaybackHub.update.
    private fun command(action: String) {
        // If onCommand is null the ?. yields null and stopSelf runs; when it is set, invoke
        // returns Unit, so the service keeps running.
        main.post { PlaybackHub.onCommand?.invoke(action) ?: stopSelf() }   // không có ai nhận lệnh → tự dừng
    }

    // === Cập nhật phiên media, khóa và thông báo ===
    private fun refresh() {
        val playing = PlaybackHub.playing
        // The title falls back to the app name when empty; the subtitle is published as is, even
        // when empty.
        session.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, PlaybackHub.title.ifEmpty { "Thuyết Minh Việt" })
                .putString(MediaMetadata.METADATA_KEY_ARTIST, PlaybackHub.subtitle)
                .build())
        // Position is reported as unknown at speed 1; the custom close action reaches the session
        // callback's onCustomAction, which turns it into the "close" command.
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_STOP or PlaybackState.ACTION_PLAY_PAUSE)
                .addCustomAction(PlaybackState.CustomAction.Builder(CUSTOM_CLOSE, "Đóng", R.drawable.ic_close).build())
                .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build())
        // Locks are taken or dropped on every refresh, so a pause from any source releases them.
        holdLocks(playing)
        // A SecurityException from notify is ignored so that refresh still finishes after the
        // session and lock updates.
        try { getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification()) } catch (_: SecurityException) {}
    }

    // === Khóa máy + Wi-Fi: chỉ giữ khi đang phát ===
    private fun holdLocks(playing: Boolean) {
        if (playing) {
            // Created once and reused; with reference counting off, repeated acquires on each
            // refresh need only a single release.
            if (wake == null) wake = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ThuyetMinhViet:phat-nen").apply { setReferenceCounted(false) }
            wake?.acquire(WAKE_TIMEOUT_MS)            // có thời hạn để tránh giữ khóa mãi
            if (wifi == null) {
                @Suppress("DEPRECATION")
                val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifi = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ThuyetMinhViet:phat-nen")
                    .apply { setReferenceCounted(false) }
            }
            // The Wi-Fi lock has no timeout, so it is held until a refresh with playing false or
            // until onDestroy.
            if (wifi?.isHeld == false) wifi?.acquire()
        } else {
            if (wake?.isHeld == true) wake?.release()
            if (wifi?.isHeld == true) wifi?.release()
        }
    }

    private fun openAppIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Each button passes its own request code (1 to 4), and FLAG_UPDATE_CURRENT reuses the
     * PendingIntent registered under that code.
     */
    private fun actionIntent(action: String, code: Int): PendingIntent {
        val intent = Intent(this, PlaybackService::class.java).setAction(action)
        return PendingIntent.getService(this, code, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun buildNotification(): Notification {
        val playing = PlaybackHub.playing
        // The first action toggles between pause and play, so its icon and intent follow the
        // current state.
        val action = if (playing)
            Notification.Action.Builder(android.R.drawable.ic_media_pause, "Tạm dừng", actionIntent(ACTION_PAUSE, 1)).build()
        else
            Notification.Action.Builder(android.R.drawable.ic_media_play, "Phát", actionIntent(ACTION_PLAY, 2)).build()
        val close = Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Đóng", actionIntent(ACTION_CLOSE, 3)).build()
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID)
        else @Suppress("DEPRECATION") Notification.Builder(this).setPriority(Notification.PRIORITY_LOW)
        // setOngoing(playing) lets the user swipe the notification away only while paused, and the
        // delete intent then sends ACTION_CLOSE; compact view shows action 0 (play/pause) and
        // action 1 (close).
        builder.setSmallIcon(R.drawable.ic_stat_play)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setContentTitle(PlaybackHub.title.ifEmpty { "Thuyết Minh Việt" })
            .setContentText(PlaybackHub.subtitle.ifEmpty { if (playing) "Đang phát" else "Đã tạm dừng" })
            .setContentIntent(openAppIntent())
            .setDeleteIntent(actionIntent(ACTION_CLOSE, 4))
            .setOngoing(playing).setOnlyAlertOnce(true).setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_TRANSPORT)
            .addAction(action).addAction(close)
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(0, 1))
        // On Android 12 and later this asks the system to show the notification at once rather
        // than deferring it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        return builder.build()
    }

    override fun onDestroy() {
        running = false
        // Detaches refresh() so later PlaybackHub.update calls do not touch the session released
        // below.
        if (PlaybackHub.onChanged != null) PlaybackHub.onChanged = null
        // Passing false releases any held wake and Wi-Fi locks before the service goes away.
        holdLocks(false)
        session.isActive = false
        session.release()
        super.onDestroy()
    }

    /**
     * Removing the app task marks the service unwanted, posts "close" to the page and stops the
     * service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) { active = false; command("close"); stopSelf(); super.onTaskRemoved(rootIntent) }   // đóng app thì dừng phát nền
    override fun onBind(intent: Intent?): IBinder? = null
}
