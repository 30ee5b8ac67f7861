/*
 * Robolectric tests launch MainActivity through its launcher intent, with WebHost shadowing
 * WebViewCompat so that each WebView's message listener is recorded. A Page bound to the home-URL
 * tab with the m.youtube.com origin then posts ui.status and ui.media calls as the page would.
 * Every test gets fresh fields: the listener map is cleared, the activity is set up, the tab is
 * found by its last loaded URL and hello is sent first. The tests check the status label's
 * colours, the client's link decisions, and how PlaybackService starts, takes actions and stops.
 */
package com.syroro.thuyetminhviet

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebHost::class])
class MainActivityTest {
    /**
     * WebHost.listeners is a static map shared by every test, so it is cleared before setup to
     * leave only this activity's WebViews in it.
     */
    private val app = RuntimeEnvironment.getApplication().also { WebHost.listeners.clear() }
    private val controller = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    private val activity = controller.get()
    /**
     * Several WebViews register a listener, and the tab is the one whose last load was HOME_URL.
     */
    private val tab: WebView = WebHost.listeners.keys.first { shadowOf(it).lastLoadedUrl == MainActivity.HOME_URL }
    private val page = Page(tab, "https://m.youtube.com").also { it.hello() }

    private fun media(title: String, playing: Boolean) =
        page.call("ui.media", JSONObject().put("title", title).put("playing", playing))

    /** The service that the activity's last start request names, created and started as the system would. */
    private fun startedService(): ServiceController<PlaybackService> {
        // nextStartedService consumes the recorded start request, so a second call sees only a
        // later start.
        val started = shadowOf(app).nextStartedService
        assertEquals(PlaybackService::class.java.name, started.component!!.className)
        // The service is built from the request's own intent and then receives onStartCommand with
        // flags 0 and start id 1.
        return Robolectric.buildService(PlaybackService::class.java, started).create().startCommand(0, 1)
    }

    private fun action(service: PlaybackService, action: String) {
        // Start id 2 follows the first command's id 1, and idling the main looper runs the work
        // the command posts.
        service.onStartCommand(Intent(app, PlaybackService::class.java).setAction(action), 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True means the client handled the URL itself, and false lets the tab load it.
     */
    private fun navigate(url: String): Boolean = shadowOf(tab).webViewClient.shouldOverrideUrlLoading(tab, request(url))

    @Test
    fun packagedResourcesAtRJavaIds() {
        assertEquals(0xFF2E7D32.toInt(), app.getColor(R.color.state_read))
        assertEquals("com.syroro.thuyetminhviet:style/PanelDialog", app.resources.getResourceName(R.style.PanelDialog))
        assertEquals("Thuyết Minh Việt", app.getString(R.string.app_name))
    }

    @Test
    fun statusLabelFollowsTheTab() {
        // The label is the second child of the top bar, which is the first child of the content
        // root's first view.
        val label = activity.findViewById<android.view.ViewGroup>(android.R.id.content).let {
            ((it.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup).getChildAt(1) as TextView
        }
        assertEquals(app.getColor(R.color.state_off), label.currentTextColor)
        page.call("ui.status", JSONObject().put("state", "read").put("text", "Đang thuyết minh"))
        assertEquals(app.getColor(R.color.state_read), label.currentTextColor)
        assertEquals("Đang thuyết minh", label.text.toString())
        page.call("ui.status", JSONObject().put("state", "error"))
        assertEquals(app.getColor(R.color.state_error), label.currentTextColor)
    }

    @Test
    fun linksInTheTab() {
        // at start the app asks for notifications, as a launcher app does
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        assertTrue(navigate("https://example.org/a"))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://example.org/a", external.dataString)
        assertTrue(navigate("mailto:a@b.vn"))
        assertEquals("mailto:a@b.vn", shadowOf(activity).nextStartedActivity.dataString)
        // A youtu.be link is rewritten to a watch URL and loaded in the tab rather than opened
        // outside it.
        assertTrue(navigate("https://youtu.be/abc"))
        assertEquals("https://m.youtube.com/watch?v=abc", shadowOf(tab).lastLoadedUrl)
        assertEquals(false, navigate("https://m.youtube.com/watch?v=xyz"))
        // A javascript: URL is swallowed, so no activity is started for it.
        assertTrue(navigate("javascript:alert(1)"))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun mediaStateDrivesBackgroundPlayback() {
        page.call("ui.media", JSONObject().put("title", "Bài hát").put("subtitle", "Kênh A").put("playing", true))
        val service = startedService().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Bài hát", shadowOf(notification).contentTitle.toString())
        // the notification's pause button comes back to the tab's video
        action(service, PlaybackService.ACTION_PAUSE)
        // The pause reaches the tab as evaluated JavaScript, so the test polls the main looper
        // until it appears.
        WebHost.await { shadowOf(tab).lastEvaluatedJavascript?.contains("pause()") == true }
        media("", false)
        assertEquals(false, PlaybackService.active)
    }

    @Test
    fun closeEndsBackgroundPlaybackUntilThePagePlaysAgain() {
        media("Video A", true)
        val service = startedService()
        action(service.get(), PlaybackService.ACTION_CLOSE)
        // Close makes the service stop itself, and destroy then ends it as the system would.
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // the paused video's own report must not bring the service and its notification back
        media("Video A", false)
        // Peeking leaves any start request queued, so a null result means the paused report
        // started nothing.
        assertNull(shadowOf(app).peekNextStartedService())
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(PlaybackService.NOTIFICATION_ID))
        media("Video A", true)
        startedService().destroy()
    }

    @Test
    fun commandsAfterTheActivityIsGoneStopTheService() {
        media("Video B", true)
        val service = startedService()
        // The activity is destroyed before the command arrives, so the play action finds no tab to
        // act on.
        controller.destroy()
        action(service.get(), PlaybackService.ACTION_PLAY)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        // the next MainActivity whose tab plays starts it again
        WebHost.listeners.clear()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val next = WebHost.listeners.keys.first { shadowOf(it).lastLoadedUrl == MainActivity.HOME_URL }
        Page(next, "https://m.youtube.com").apply { hello() }
            .call("ui.media", JSONObject().put("title", "Video B").put("playing", true))
        startedService().destroy()
    }
}
