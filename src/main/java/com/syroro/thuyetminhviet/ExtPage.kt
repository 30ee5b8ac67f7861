/*
 * Shows one extension page as a dialog that hosts a WebView loading `<kind.id>.html` from the app
 * asset origin: the options kind gets a full-screen dialog with a title bar, every other kind gets
 * a bottom panel that can carry an optional header. The WebView is built first, then the dialog
 * that embeds it, and only then is the page loaded. The WebView is attached to the engine at
 * construction and detached in the dismiss listener (or in show, when the activity is finishing
 * and the dialog is never shown). Any way of closing (button, back, outside
 * tap, render crash) runs through that listener, which also destroys the WebView and reports to
 * onClosed.
 */
package com.syroro.thuyetminhviet

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Một trang mở rộng: dialog chứa một WebView nạp trang `<kind.id>.html` từ appassets.
 * Trang Cài đặt dùng dialog toàn màn hình, các trang khác dùng bảng trượt từ đáy.
 */
@SuppressLint("SetJavaScriptEnabled")
class ExtPage(
    private val activity: Activity,
    private val engine: EngineHost,
    val kind: EngineContextKind,
    private val onOpenUrl: (Uri) -> Unit,
    private val onFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    private val header: View? = null,   // thanh lệnh tùy chọn, đặt ngay trên WebView
    private val onClosed: (ExtPage) -> Unit,
) {
    /**
     * Built before the dialog field, because buildPanel and buildOptions add this view to their
     * layouts; Kotlin runs property initializers top to bottom.
     */
    val webView: WebView = WebView(activity).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false              // gần-sandbox: không đọc file cục bộ bừa bãi
        settings.allowContentAccess = false
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportMultipleWindows(false)
        settings.javaScriptCanOpenWindowsAutomatically = false
        setBackgroundColor(Color.WHITE)               // nền mặc định sáng
        webViewClient = object : WebViewClient() {
            // Every resource request is offered to engine.assetLoader first; a null result lets
            // the WebView fetch it normally.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                engine.assetLoader.shouldInterceptRequest(request.url)

            // Only https links on appassets.androidplatform.net navigate inside the page. Any
            // other main-frame link goes to onOpenUrl, and other-origin navigations in subframes
            // are dropped, because both return true.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                if (u.host == EngineHost.ASSET_HOST && u.scheme == "https") return false
                if (request.isForMainFrame) onOpenUrl(u)      // link ngoài → giao cho onOpenUrl
                return true
            }
            // Tiến trình render của trang chết thì chỉ đóng trang này, không làm chết cả app.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.e("TMV", "Tiến trình trang ${kind.id} dừng (crash=${detail.didCrash()})")
                dismiss()
                return true
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean = onFileChooser(cb, params)
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                if (engine.debug) Log.d("TMV", "[${kind.id}:console] ${m.message()}")
                return true   // đã xử lý, không để WebView tự ghi log
            }
        }
        // Runs once per instance, while the WebView is still being built; the matching detach
        // happens in the dismiss listener, or in show when the dialog is never shown.
        engine.attach(kind, this, EngineHost.APP_ORIGINS)
    }

    /**
     * Must stay below webView, or the builders would add an uninitialized view.
     */
    private val dialog: Dialog = if (kind == EngineContextKind.OPTIONS) buildOptions() else buildPanel()

    init {
        // The listener is set before the page loads, so even an early dismiss (such as from
        // onRenderProcessGone) still detaches, destroys and reports. The view is taken out of its
        // parent before destroy so it is no longer in the hierarchy when destroyed.
        dialog.setOnDismissListener {
            engine.detach(kind, webView)
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
            onClosed(this)
        }
        webView.loadUrl("${EngineHost.EXT_ORIGIN}/${kind.id}.html")
    }

    /**
     * Converts dp to whole pixels by truncation; at density 2.0, dp(16f) gives 32 and dp(1.4f)
     * gives 2.
     */
    private fun dp(v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.resources.displayMetrics).toInt()

    /** Bảng trượt từ đáy, cao 80% màn hình. */
    private fun buildPanel(): Dialog {
        val d = Dialog(activity, R.style.PanelDialog)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Bo tròn mép trên + cắt nội dung theo đúng hình đó.
            background = GradientDrawable().apply {
                val r = dp(16f).toFloat()
                // The eight values are x/y radius pairs for top-left, top-right, bottom-right,
                // bottom-left, so only the top two corners are rounded.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                setColor(Color.WHITE)
            }
            clipToOutline = true
        }
        // Vạch kéo + nút Đóng.
        val bar = FrameLayout(activity).apply { setPadding(0, dp(8f), 0, dp(4f)) }
        bar.addView(View(activity).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(3f).toFloat()
                setColor(Color.argb(60, 0, 0, 0))
            }
        }, FrameLayout.LayoutParams(dp(40f), dp(5f), Gravity.CENTER_HORIZONTAL))
        TextView(activity).apply {
            text = "Đóng"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(activity.getColor(R.color.brand_teal_dark))
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(dp(16f), dp(2f), dp(16f), dp(2f))
            setOnClickListener { dismiss() }
        }.let { bar.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)) }
        // The WebView below takes height 0 with weight 1 so it fills what the bars leave.
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        header?.let { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }    // thanh lệnh
        // The 1dp divider is added only when a header exists, keeping it between header and
        // WebView.
        header?.let { root.addView(View(activity).apply { setBackgroundColor(activity.getColor(R.color.bar_line)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1f))) }
        root.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        d.setContentView(root)
        d.setCanceledOnTouchOutside(true)
        d.window?.apply {
            // The window is as wide as the screen and 80% of its pixel height, so on a 2000px-high
            // display the panel is 1600px tall, anchored to the bottom.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (activity.resources.displayMetrics.heightPixels * 0.8f).toInt())
            setGravity(Gravity.BOTTOM)
        }
        return d
    }

    /** Trang Cài đặt toàn màn hình. */
    private fun buildOptions(): Dialog {
        val d = Dialog(activity, R.style.OptionsDialog)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        val bar = FrameLayout(activity).apply {
            setPadding(dp(16f), dp(10f), dp(8f), dp(10f))
            setBackgroundColor(activity.getColor(R.color.bar_bg))
        }
        TextView(activity).apply {
            text = "Cài đặt"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTextColor(activity.getColor(R.color.text_primary))
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }.let { bar.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL)) }
        TextView(activity).apply {
            text = "Xong"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(activity.getColor(R.color.brand_teal_dark))
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(dp(12f), dp(4f), dp(12f), dp(4f))
            setOnClickListener { dismiss() }
        }.let { bar.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)) }
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(View(activity).apply { setBackgroundColor(activity.getColor(R.color.bar_line)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1f)))
        root.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        d.setContentView(root)
        d.window?.apply {
            // Full-screen window; ADJUST_RESIZE shrinks it when the keyboard opens so form fields
            // in the page stay visible.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        // Back của máy lùi trang trong WebView trước khi đóng dialog.
        d.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // When the WebView has history, both the DOWN and UP of back are consumed and only
                // UP steps back, so the dialog never sees a full back press. With no history both
                // return false and the dialog closes as usual.
                if (webView.canGoBack()) { webView.goBack(); true } else false
            } else keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN && webView.canGoBack()
        }
        return d
    }

    /**
     * Skipped when the activity is finishing, so the dialog is never shown over a closing
     * activity; the page is then detached, destroyed and reported here, as the dismiss listener
     * never runs.
     */
    fun show() {
        if (!activity.isFinishing) dialog.show()
        else { engine.detach(kind, webView); webView.destroy(); onClosed(this) }
    }
    /**
     * Guarded by isShowing, so a second call (such as the close button after a render crash) does
     * nothing here.
     */
    fun dismiss() { if (dialog.isShowing) dialog.dismiss() }
    /**
     * Reflects the dialog, not the page; it is false both before show and after dismissal.
     */
    val isShowing: Boolean get() = dialog.isShowing
}
