/*
 * The start command (not a test): starts the launcher activity under Robolectric through its
 * real intent, with WebHost standing in for the WebView host, and prints what it shows.
 * Run: mvn -q test-compile exec:exec@start
 */
package com.syroro.thuyetminhviet

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebHost::class])
class StartApp {
    @Test
    fun start() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val root = (activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup
        val bar = root.getChildAt(0) as ViewGroup
        println("== ${activity.title} (${launch.component?.className})")
        println("top bar, background #%08X:".format(colorOf(bar)))
        for (i in 0 until bar.childCount) (bar.getChildAt(i) as? TextView)?.let {
            println("  ${it.javaClass.simpleName} \"${it.text}\" colour #%08X".format(it.currentTextColor))
        }
        println("rule under the bar: #%08X".format(colorOf(root.getChildAt(1))))
        val webViews = WebHost.listeners.keys.toList()
        for (view in webViews) {
            val url = shadowOf(view).lastLoadedUrl
            println("WebView loads $url → ${served(view, url)}")
        }
        for (page in listOf("popup.html", "options.html")) {
            println("page $page → ${served(webViews.first(), "${EngineHost.EXT_ORIGIN}/$page")}")
        }
        println("attached contexts: ${webViews.size} (tab and background), engine listener on each")
    }

    private fun colorOf(v: View) = (v.background as android.graphics.drawable.ColorDrawable).color

    /** What the WebView's client serves for [url]: the asset loader answers appassets, the network the rest. */
    private fun served(view: WebView, url: String): String {
        val r = shadowOf(view).webViewClient.shouldInterceptRequest(view, request(url))
            ?: return "from the network"
        return "${r.statusCode} ${r.mimeType}, ${r.data.readBytes().size} bytes"
    }
}
