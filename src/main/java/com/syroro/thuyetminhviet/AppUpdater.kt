/*
 * Checks a static JSON manifest for a newer build, downloads the APK and installs it through a
 * PackageInstaller session. The hosting activity only calls onResume, onPause and destroy, and
 * every other step follows from those calls. Slow work runs on one worker thread and posts its
 * result back to the main thread, where all mutable state is read and changed. The `busy` flags
 * and the single `dialog` field ensure that only one check, download or install runs at a time,
 * and that only one dialog is open. The install result arrives through UpdateHub, and only the
 * session whose id matches UpdateHub.sessionId is handled.
 */
package com.syroro.thuyetminhviet

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Hỏi bản mới từ tệp JSON tĩnh, tải gói APK rồi cài bằng phiên
 * PackageInstaller. MainActivity chỉ gọi onResume/onPause/destroy.
 * Kiểm tra tối đa 1 lần / 6 giờ.
 */
class AppUpdater(
    private val activity: Activity,
    private val prefs: SharedPreferences,
    private val currentCode: Int,
    private val canShow: () -> Boolean,
) {
    companion object {
        private const val TAG = "tmv"
        /**
         * Six hours is 21,600,000 ms between successful checks; SNOOZE_MS hides a declined version
         * for 24 hours.
         */
        const val CHECK_INTERVAL_MS = 6L * 3600_000L
        const val SNOOZE_MS = 24L * 3600_000L
        /**
         * After a failed check, the next attempt waits 15 minutes, independently of
         * CHECK_INTERVAL_MS.
         */
        private const val RETRY_MS = 15L * 60_000L
        /**
         * Free space that must remain beyond the package size, so a 60 MB package needs about 260
         * MB usable.
         */
        private const val FREE_MARGIN = 200L * 1024 * 1024
        /**
         * After returning from the install confirmation screen with no result, the session is
         * abandoned after this delay.
         */
        private const val INSTALL_WATCH_MS = 60_000L
        private const val MAX_MANIFEST_BYTES = 65536
        private const val PREF_CHECKED_AT = "updateCheckedAt"
        private const val PREF_OFFER = "updateOffer"
        private const val PREF_SNOOZE_CODE = "updateSnoozeCode"
        private const val PREF_SNOOZE_AT = "updateSnoozeAt"
    }

    private val enabled = true

    /**
     * The current offer, also saved as JSON under PREF_OFFER so it survives a restart without a
     * new network check.
     */
    private var offer: UpdateOffer? = null

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the manifest fetch, the hash check, the download and the session writes
     * in order, so no two of them overlap.
     */
    private val pool = Executors.newSingleThreadExecutor()
    private var resumed = false
    private var destroyed = false
    private var checking = false
    private var failedAt = 0L
    private var download: Download? = null
    private var installing = false
    // Lúc mở màn xác nhận cài; 0 khi không chờ màn đó.
    private var confirmShownAt = 0L
    // Gói đã tải, chờ người dùng bật quyền cài trong Cài đặt rồi quay lại.
    private var awaitingPermission: Pair<UpdateOffer, File>? = null
    // Màn xác nhận cài đến lúc app chưa resume; mở lại ở onResume.
    private var pendingConfirm: Intent? = null
    /**
     * Only one dialog exists at a time; code that opens a new one first dismisses the old one
     * through this field.
     */
    private var dialog: AlertDialog? = null
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    /**
     * Fires only if no status arrives within INSTALL_WATCH_MS of resuming after the confirmation
     * screen. It abandons the recorded session and clears `installing`, so a new check or offer
     * can proceed.
     */
    private val installWatch = Runnable {
        if (!installing || destroyed) return@Runnable
        val id = UpdateHub.sessionId
        runCatching { activity.packageManager.packageInstaller.abandonSession(id) }
        Log.i(TAG, "bỏ phiên cài $id: không có kết quả sau màn xác nhận")
        installing = false
        confirmShownAt = 0
    }
    /**
     * Kept as a field so destroy can unregister it by identity without removing a listener that
     * another instance registered later.
     */
    private val statusListener: (Intent) -> Unit = { onInstallStatus(it) }

    init {
        UpdateHub.listener = statusListener
        val saved = prefs.getString(PREF_OFFER, null)
        offer = saved?.let {
            runCatching { UpdateOffer.parse(JSONObject(it), currentCode) }.getOrNull()
        }
        // Đề xuất đã lưu không đọc được thì xoá nó cùng các gói đã tải.
        if (saved != null && offer == null) {
            prefs.edit().remove(PREF_OFFER).apply()
            // Passing null deletes every file in the download folder; cleanFiles skips this while
            // a download, install or permission wait is active.
            cleanFiles(null)
        }
    }

    /**
     * Downloads go under the cache folder, and the system may clear them.
     */
    private val dir: File get() = File(activity.cacheDir, "cap-nhat")

    /** Đang hỏi bản mới, đang tải, đang cài hoặc đang chờ quyền cài. */
    private val busy: Boolean
        get() = checking || download != null || installing || awaitingPermission != null

    /**
     * The order matters: a deferred confirmation screen comes first, then a pending permission
     * grant. Each of these returns early so that no offer dialog covers it. Only after both does
     * the install watch restart and a new check or offer run.
     */
    fun onResume() {
        resumed = true
        if (!enabled || destroyed) return
        pendingConfirm?.let {
            pendingConfirm = null
            confirm(it)
            return
        }
        // The user is back from the settings page; if permission is now granted the saved file is
        // installed, otherwise the saved file is dropped until the next offer.
        awaitingPermission?.let { (o, f) ->
            awaitingPermission = null
            if (canInstall()) install(o, f)
            else toast("Chưa bật quyền cài bản cập nhật. Lần sau mở app sẽ hỏi lại.")
            return
        }
        // Quay lại sau màn xác nhận mà chưa có kết quả: hết giờ thì bỏ phiên cài.
        if (installing && confirmShownAt > 0) {
            // The timer restarts on every resume, so the 60 seconds count from the last return to
            // the app.
            main.removeCallbacks(installWatch)
            main.postDelayed(installWatch, INSTALL_WATCH_MS)
        }
        // checkIfDue and showOffer both return at once while busy.
        checkIfDue()
        showOffer()
    }

    fun onPause() {
        resumed = false
    }

    /**
     * Cancels the download and stops timers. Because the pool is shut down, no later work is
     * queued; tasks already posted check `destroyed` and do nothing.
     */
    fun destroy() {
        destroyed = true
        download?.let { cancelDownload(it) }
        dialog?.dismiss()
        dialog = null
        main.removeCallbacks(installWatch)
        if (UpdateHub.listener === statusListener) UpdateHub.listener = null
        pool.shutdown()
    }

    /**
     * Runs a check only if the last success is at least CHECK_INTERVAL_MS old and the last failure
     * at least RETRY_MS old.
     */
    private fun checkIfDue() {
        if (busy) return
        val now = System.currentTimeMillis()
        val last = prefs.getLong(PREF_CHECKED_AT, 0)
        // A negative difference, such as a clock set back, does not block a check. For example,
        // last = now + 1000 gives -1000, which is outside the range.
        if (now - last in 0 until CHECK_INTERVAL_MS) return
        if (now - failedAt in 0 until RETRY_MS) return
        checking = true
        // `checking` stays true until the posted result clears it, so onResume cannot start a
        // second fetch meanwhile.
        pool.execute {
            val result = runCatching { fetchOffer() }
            main.post {
                checking = false
                if (destroyed) return@post
                // A null result, meaning a 404 or no newer version, clears the saved offer, and
                // cleanFiles(null) then deletes any old packages.
                result.onSuccess { o ->
                    prefs.edit().putLong(PREF_CHECKED_AT, System.currentTimeMillis()).apply {
                        if (o != null) putString(PREF_OFFER, o.toJson().toString())
                        else remove(PREF_OFFER)
                        apply()
                    }
                    offer = o
                    // Keeps only the file named by the new offer; partial and older downloads are
                    // removed.
                    cleanFiles(o?.file)
                    showOffer()
                }.onFailure {
                    // Lỗi thì thử lại sau RETRY_MS.
                    failedAt = System.currentTimeMillis()
                    Log.i(TAG, "không hỏi được bản mới: ${it.javaClass.simpleName}")
                }
            }
        }
    }

    /**
     * Tải tệp phiên bản, tối đa 64 KB. 404 thì không có bản mới (null);
     * lỗi khác ném ra.
     */
    private fun fetchOffer(): UpdateOffer? {
        val conn = URL(UpdateOffer.MANIFEST_URL)
            .openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.useCaches = false
            conn.setRequestProperty("Cache-Control", "no-cache")
            // A 404 means "no update" and returns null; any other non-200 status throws, so the
            // caller records a failure and retries later.
            val code = conn.responseCode
            if (code == 404) return null
            if (code != 200) throw IOException("HTTP $code")
            val buf = ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val chunk = ByteArray(8192)
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    buf.write(chunk, 0, n)
                    // Reading stops as soon as more than MAX_MANIFEST_BYTES has arrived, rather
                    // than after reading the whole body.
                    if (buf.size() > MAX_MANIFEST_BYTES) {
                        throw IOException("tệp phiên bản quá lớn")
                    }
                }
            }
            // UpdateOffer.parse also receives currentCode, so whether an offer results depends on
            // the installed version.
            return UpdateOffer.parse(JSONObject(String(buf.toByteArray())), currentCode)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Shows the offer only when nothing is in progress, no dialog is open and canShow allows it.
     */
    private fun showOffer() {
        val o = offer ?: return
        if (busy || dialog?.isShowing == true) return
        if (!canShow()) return
        val code = prefs.getInt(PREF_SNOOZE_CODE, 0)
        // A snooze applies only to the same versionCode, so a newer version is offered at once
        // even within 24 hours.
        if (code == o.versionCode) {
            val since = System.currentTimeMillis() - prefs.getLong(PREF_SNOOZE_AT, 0)
            if (since in 0 until SNOOZE_MS) return
        }
        val msg = buildString {
            if (o.notes.isNotEmpty()) append(o.notes).append("\n\n")
            append("Bản đang dùng: ").append(BuildConfig.VERSION_NAME)
            append(". Gói tải về khoảng ").append(o.sizeLabel).append(", nên dùng Wi-Fi.")
        }
        // Dismissing the dialog with back or an outside tap counts as "later" and snoozes, just
        // like the negative button.
        dialog = AlertDialog.Builder(activity)
            .setTitle("Có bản mới ${o.versionName}")
            .setMessage(msg)
            .setPositiveButton("Cập nhật") { _, _ -> start(o) }
            .setNegativeButton("Để sau") { _, _ -> snooze(o) }
            .setOnCancelListener { snooze(o) }
            .show()
    }

    /**
     * Records which version was declined and when; showOffer compares both.
     */
    private fun snooze(o: UpdateOffer) {
        prefs.edit()
            .putInt(PREF_SNOOZE_CODE, o.versionCode)
            .putLong(PREF_SNOOZE_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Reuses a finished file if its length and SHA-256 both match. Otherwise it checks free space
     * and downloads the file on the worker.
     */
    private fun start(o: UpdateOffer) {
        if (busy) return
        val f = File(dir, o.file)
        // Gói đã tải từ trước: kiểm lại mã băm rồi dùng, sai thì tải lại.
        if (f.isFile && f.length() == o.size) {
            val dl = Download(o)
            download = dl
            showProgress(o, "Đang kiểm gói…", indeterminate = true, dl = dl)
            pool.execute {
                // Hashing runs on the worker; any read error counts as a mismatch.
                val ok = runCatching { sha256(f) == o.sha256 }.getOrDefault(false)
                main.post {
                    if (download !== dl || destroyed) return@post
                    download = null
                    // After the file is deleted, the recursive start no longer finds it and goes
                    // on to a fresh download.
                    if (ok) downloaded(o, f) else { f.delete(); start(o) }
                }
            }
            return
        }
        dir.mkdirs()
        // The folder is created first because usableSpace can be read only from an existing path.
        if (dir.usableSpace < o.size + FREE_MARGIN) {
            alert("Máy không đủ chỗ trống",
                "Cần khoảng ${UpdateOffer.mb(o.size + FREE_MARGIN)} trống để tải bản cập nhật. " +
                "Xoá bớt dữ liệu rồi thử lại.")
            return
        }
        val dl = Download(o)
        download = dl
        showProgress(o, "0 / ${o.sizeLabel}", indeterminate = false, dl = dl)
        pool.execute { fetchApk(dl, f) }
    }

    /**
     * Streams into a ".part" file while hashing. The file is renamed to its final name only after
     * the size and SHA-256 match the offer, so a final-named file is always complete. A cancel
     * returns without posting anything.
     */
    private fun fetchApk(dl: Download, dest: File) {
        val o = dl.offer
        val part = File(dir, o.file + ".part")
        var error: String? = null
        try {
            val conn = URL(o.url).openConnection() as HttpURLConnection
            dl.conn = conn
            try {
                // The connection is published before this check, so a cancel that happens between
                // the two can still disconnect it.
                if (dl.cancelled) return
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.useCaches = false
                conn.setRequestProperty("Accept-Encoding", "identity")
                val code = conn.responseCode
                if (code != 200) throw IOException("HTTP $code")
                val md = MessageDigest.getInstance("SHA-256")
                var got = 0L
                var lastTick = 0L
                conn.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            // Huỷ giữa chừng: dọn tệp tạm, không báo gì thêm.
                            if (dl.cancelled) return
                            got += n
                            // Stops as soon as the server sends more than the declared size
                            // instead of filling the disk.
                            if (got > o.size) throw IOException("gói to hơn khai báo")
                            md.update(buf, 0, n)
                            out.write(buf, 0, n)
                            val now = System.currentTimeMillis()
                            // Progress is posted at most about every 250 ms, so the main thread is
                            // not flooded with updates.
                            if (now - lastTick > 250) {
                                lastTick = now
                                val done = got
                                main.post {
                                    if (download === dl) progress(done, o)
                                }
                            }
                        }
                    }
                }
                // A stream that ends early is a failure even if the bytes received so far hash
                // correctly.
                if (got != o.size) throw IOException("thiếu dữ liệu ($got/${o.size})")
                if (UpdateOffer.hex(md.digest()) != o.sha256) throw IOException("mã băm lệch")
                if (!part.renameTo(dest)) throw IOException("không đổi tên được tệp tạm")
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // After a cancel, errors caused by the forced disconnect are not logged or reported.
            if (!dl.cancelled) {
                Log.w(TAG, "tải bản ${o.versionName} hỏng: ${e.javaClass.simpleName}: ${e.message}")
                error = e.message ?: e.javaClass.simpleName
            }
        } finally {
            // The partial file is kept only on success, when it has already been renamed; in every
            // other case it is deleted.
            if (!(dest.isFile && error == null && !dl.cancelled)) part.delete()
        }
        main.post {
            // A cancelled or replaced download no longer matches `download`, so its result is
            // ignored.
            if (download !== dl || destroyed) return@post
            download = null
            dialog?.dismiss()
            dialog = null
            val err = error
            when {
                err != null -> alert(
                    "Tải bản cập nhật không được",
                    "Kiểm tra mạng rồi mở lại app để thử lại.\n\nChi tiết: $err",
                )
                else -> downloaded(o, dest)
            }
        }
    }

    /**
     * Clearing `download` first makes any result the worker posts later get ignored.
     */
    private fun cancelDownload(dl: Download) {
        dl.cancelled = true
        if (download === dl) download = null
        // Disconnecting on a separate thread keeps the main thread off the network and lets the
        // worker's blocked read end.
        dl.conn?.let { c -> Thread { runCatching { c.disconnect() } }.start() }
    }

    /**
     * Installs at once if allowed. Otherwise it saves the offer and file in awaitingPermission and
     * opens the system settings page, and onResume continues from there.
     */
    private fun downloaded(o: UpdateOffer, f: File) {
        dialog?.dismiss()
        dialog = null
        if (canInstall()) {
            install(o, f)
            return
        }
        // Chưa có quyền cài: mở trang cài đặt "nguồn không rõ" của app.
        dialog = AlertDialog.Builder(activity)
            .setTitle("Cho phép cài bản cập nhật")
            .setMessage("Lần đầu cập nhật, Android cần bạn cho phép app cài bản mới. " +
                "Bấm \"Mở cài đặt\", bật \"Cho phép từ nguồn này\", rồi quay lại app.")
            .setPositiveButton("Mở cài đặt") { _, _ ->
                awaitingPermission = o to f
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"))
                try {
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    // If the settings page cannot open, the wait is cleared so onResume does not
                    // treat the return as a permission check.
                    awaitingPermission = null
                    toast("Không mở được trang cài đặt. Vào Cài đặt > Ứng dụng > " +
                        "Thuyết Minh Việt > Cài ứng dụng không rõ nguồn.")
                }
            }
            .setNegativeButton("Để sau", null)
            .show()
    }

    /**
     * Before Android 8.0 there is no per-app install permission, so the result is always true.
     */
    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()

    /**
     * `installing` is set before the worker starts and stays true after a successful commit until
     * a status broadcast or the watch clears it.
     */
    private fun install(o: UpdateOffer, f: File) {
        installing = true
        showProgress(o, "Đang chuẩn bị cài…", indeterminate = true, dl = null)
        val ctx = activity.applicationContext
        pool.execute {
            val err = runCatching {
                val pi = ctx.packageManager.packageInstaller
                // Bỏ mọi phiên cài cũ của app trước khi mở phiên mới.
                pi.mySessions.forEach { s -> runCatching { pi.abandonSession(s.sessionId) } }
                // MODE_FULL_INSTALL with this app's own package name, so the session can only
                // update this app.
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(ctx.packageName)
                    setSize(f.length())
                }
                val id = pi.createSession(params)
                try {
                    pi.openSession(id).use { session ->
                        session.openWrite("base.apk", 0, f.length()).use { out ->
                            f.inputStream().use { it.copyTo(out, 64 * 1024) }
                            // fsync makes sure the written bytes are on disk before commit.
                            session.fsync(out)
                        }
                        // Kết quả cài về qua UpdateReceiver.
                        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                            // On API 31 and later the PendingIntent must be mutable so the
                            // installer can add its status extras.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                        // The session id is the request code, so each session gets a separate
                        // PendingIntent.
                        val pending = PendingIntent.getBroadcast(ctx, id,
                            Intent(ctx, UpdateReceiver::class.java)
                                .setAction(UpdateReceiver.ACTION)
                                .setPackage(ctx.packageName), flags)
                        // Set before commit, so a status that arrives quickly already matches in
                        // onInstallStatus.
                        UpdateHub.sessionId = id
                        session.commit(pending.intentSender)
                    }
                } catch (e: Exception) {
                    // Lỗi thì bỏ phiên vừa tạo.
                    runCatching { pi.abandonSession(id) }
                    throw e
                }
                null
            }.getOrElse { it }
            main.post {
                if (destroyed) return@post
                dialog?.dismiss()
                dialog = null
                // On success only the progress dialog closes; the outcome arrives later through
                // onInstallStatus.
                if (err != null) {
                    installing = false
                    Log.w(TAG, "không mở được phiên cài: ${err.javaClass.simpleName}: ${err.message}")
                    alert("Cài bản cập nhật không được", "Chi tiết: " + (err.message ?: err.javaClass.simpleName))
                }
            }
        }
    }

    /**
     * Handles status broadcasts forwarded by UpdateHub. A pending user action opens the
     * confirmation screen, or defers it until onResume. Success, abort and failure each end the
     * install.
     */
    private fun onInstallStatus(intent: Intent) {
        if (destroyed) return
        val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // Broadcasts from abandoned or older sessions carry other ids and are ignored.
        if (id != UpdateHub.sessionId) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // Every final status stops the watch; only a pending user action keeps it running.
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            main.removeCallbacks(installWatch)
            confirmShownAt = 0
        }
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                installing = false
                // After a successful install the downloaded package is deleted.
                cleanFiles(null)
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                // Without a confirmation intent nothing can proceed, so the install simply ends.
                if (confirmIntent == null) { installing = false; return }
                installing = true
                // startActivity is used only while the activity is in the foreground; otherwise
                // onResume opens the screen.
                if (resumed && !activity.isFinishing) {
                    confirm(confirmIntent)
                } else {
                    pendingConfirm = confirmIntent
                }
            }
            // The user declined on the confirmation screen. The package is kept and the offer is
            // snoozed for 24 hours.
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                installing = false
                offer?.let { snooze(it) }
                toast("Chưa cài bản cập nhật.")
            }
            else -> {
                // Other failures delete the package, so the next attempt downloads it again.
                installing = false
                Log.w(TAG, "cài hỏng: status=$status ${msg ?: ""}")
                cleanFiles(null)
                alert("Cài bản cập nhật không được",
                    "Android báo: " + (msg ?: "lỗi $status"))
            }
        }
    }

    private fun confirm(intent: Intent) {
        try {
            // Set before startActivity, so that on return onResume knows to start the install
            // watch.
            confirmShownAt = SystemClock.elapsedRealtime()
            activity.startActivity(intent)
        } catch (e: Exception) {
            installing = false
            Log.w(TAG, "không mở được màn xác nhận cài: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Replaces any open dialog with a non-cancelable progress dialog. A cancel button is shown
     * only when a Download is given.
     */
    private fun showProgress(o: UpdateOffer, label: String, indeterminate: Boolean, dl: Download?) {
        dialog?.dismiss()
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f,
            activity.resources.displayMetrics).toInt()
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = indeterminate
            // The scale is 0–1000, which gives tenths of a percent.
            max = 1000
        }
        val text = TextView(activity).apply { text = label }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(bar)
            addView(text)
        }
        val b = AlertDialog.Builder(activity)
            .setTitle("Bản ${o.versionName}")
            .setView(body)
            .setCancelable(false)
        if (dl != null) {
            // After cancelDownload, `dialog` is cleared because the button has already closed the
            // dialog.
            b.setNegativeButton("Huỷ") { _, _ -> cancelDownload(dl); dialog = null }
        }
        dialog = b.show()
        progressBar = bar
        progressText = text
    }

    private fun progress(got: Long, o: UpdateOffer) {
        // For example, 30 MB of a 60 MB package gives 30·1000/60 = 500, so the bar is half full.
        progressBar?.progress = (got * 1000 / o.size).toInt()
        progressText?.text = "${UpdateOffer.mb(got)} / ${o.sizeLabel}"
    }

    private fun alert(title: String, message: String) {
        // No dialog is shown on a finishing or destroyed activity.
        if (destroyed || activity.isFinishing) return
        dialog?.dismiss()
        dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Đóng", null)
            .show()
    }

    private fun toast(msg: String) {
        if (!destroyed) Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }

    /** Xoá mọi tệp trong thư mục tải trừ tệp [keep], khi không có việc đang dở. */
    private fun cleanFiles(keep: String?) {
        // Skipped while a file may still be in use by a download, an install or a permission wait.
        if (download != null || installing || awaitingPermission != null) return
        dir.listFiles()?.forEach { if (it.name != keep) it.delete() }
    }

    /**
     * Reads the file in 64 KB blocks, so large packages are not loaded into memory at once.
     */
    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return UpdateOffer.hex(md.digest())
    }

    /**
     * Identifies one download attempt; callers compare by identity with `download` to drop stale
     * results.
     */
    private class Download(val offer: UpdateOffer) {
        /**
         * Volatile because the main thread writes these fields and the worker reads them.
         */
        @Volatile var cancelled = false
        @Volatile var conn: HttpURLConnection? = null
    }
}
