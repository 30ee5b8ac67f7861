package com.syroro.thuyetminhviet

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPackageManager

/** The update flow MainActivity starts, against an HTTPS server for downloads.example on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebHost::class])
class AppUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = ByteArray(4096) { it.toByte() }
    private var manifest: Pair<Int, String> = 404 to ""
    private val server = HttpsServer.create(InetSocketAddress("downloads.example", 443), 0).apply {
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("target/test-tls.p12").use { load(it, "changeit".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        createContext("/download/") { ex ->
            val (code, body) = if (ex.requestURI.path.endsWith(".apk")) 200 to apk else manifest.first to manifest.second.toByteArray()
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @After fun stop() = server.stop(0)

    private fun offer(code: Int, name: String, sha: String = hex(apk)) {
        manifest = 200 to JSONObject().put("versionCode", code).put("versionName", name)
            .put("file", "thuyet-minh-viet-android-$name.apk").put("size", apk.size).put("sha256", sha).toString()
    }

    private fun hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Waits for the updater's worker, then returns the dialog showing now (or null). */
    private fun dialog(): AlertDialog? {
        Thread.sleep(300)
        WebHost.await { true }
        Thread.sleep(300)
        WebHost.await { true }
        return (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }
    }

    private fun title(d: AlertDialog?) = d?.let { shadowOf(it).title.toString() }

    @Test
    fun offerSnoozeAndNewerOffer() {
        offer(10, "0.1.9")
        val controller = start()
        val d = dialog()!!
        assertEquals("Có bản mới 0.1.9", title(d))
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        controller.pause().resume()
        assertNull(dialog())
        // a newer version is offered at once, snooze or not
        offer(11, "0.1.10")
        app.getSharedPreferences("app", 0).edit().remove("updateCheckedAt").commit()
        controller.pause().resume()
        assertEquals("Có bản mới 0.1.10", title(dialog()))
    }

    @Test
    fun downloadCheckInstallAndStatus() {
        UpdateHub.sessionId = -1
        ShadowPackageManager::class.java.getDeclaredField("canRequestPackageInstalls").apply { isAccessible = true }.setBoolean(null, true)
        offer(10, "0.1.9")
        start()
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        WebHost.await { UpdateHub.sessionId > 0 }
        assertNull(dialog())
        val id = UpdateHub.sessionId
        val status = Intent(app, UpdateReceiver::class.java).setAction(UpdateReceiver.ACTION).setPackage(app.packageName)
        assertNotNull(PendingIntent.getBroadcast(app, id, status, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))
        // a failure reported for that session reaches the updater through UpdateReceiver and UpdateHub
        UpdateReceiver().onReceive(app, Intent(status).putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "gói hỏng"))
        val failed = dialog()!!
        assertEquals("Cài bản cập nhật không được", title(failed))
        assertEquals("Android báo: gói hỏng", shadowOf(failed).message.toString())
        failed.dismiss()
        UpdateReceiver().onReceive(app, Intent(status).putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertNull(dialog())
        assertEquals(0, File(app.cacheDir, "cap-nhat").listFiles()?.size ?: 0)
    }

    @Test
    fun wrongHashIsRefused() {
        UpdateHub.sessionId = -1
        offer(10, "0.1.9", sha = "0".repeat(64))
        start()
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Tải bản cập nhật không được", title(dialog()))
        assertEquals(-1, UpdateHub.sessionId)
    }

    @Test
    fun noOfferFor404OrTheSameVersion() {
        start()
        assertNull(dialog())
        offer(BuildConfig.VERSION_CODE, "0.1.8")
        start()
        assertNull(dialog())
    }
}
