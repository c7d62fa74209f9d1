/*
 * A web view with JavaScript turned on. It loads a host page with the creative passed as a URL
 * query value, and it remembers the campaign and content it holds so a caller can reuse it. It
 * passes full-screen custom views and the creative's start and exit calls to one callback. Bridge
 * methods run off the main thread, so they post to the main looper first. Destroy is guarded so
 * that exit with a null reason is reported once.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.annotation.Keep
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * The web view that plays a creative-studio campaign. The creative calls start() and exit(reason)
 * on its [JS_INTERFACE_NAME] interface, and the callback hears them on the main thread.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class InAppWebView(context: Context) : WebView(context) {

    /**
     * Every event from this view arrives here, and each method is handed the view it came from.
     */
    interface WebViewCallback {
        fun onShowCustomView(view: InAppWebView, newCustomView: View?, newCallback: WebChromeClient.CustomViewCallback?)

        fun onHideCustomView(view: InAppWebView)

        fun onStart(view: InAppWebView)

        fun onExit(view: InAppWebView, reason: String?)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var callback: WebViewCallback? = null
    private var campaignId: Long? = null
    private var content: String? = null
    /**
     * Set by destroy; once it is true, canReuse is always false and destroy returns at once.
     */
    private var destroyed = false

    init {
        settings.javaScriptEnabled = true
        addJavascriptInterface(CreativeBridge(), JS_INTERFACE_NAME)
        webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View?, customViewCallback: CustomViewCallback?) {
                callback?.onShowCustomView(this@InAppWebView, view, customViewCallback)
            }

            override fun onHideCustomView() {
                callback?.onHideCustomView(this@InAppWebView)
            }
        }
    }

    fun setCallback(callback: WebViewCallback?) {
        this.callback = callback
    }

    /**
     * Over an overlay the page's background is transparent, so the overlay shows through.
     */
    fun setHasOverlay(hasOverlay: Boolean) {
        setBackgroundColor(if (hasOverlay) Color.TRANSPARENT else Color.WHITE)
    }

    fun canReuse(campaignId: Long, content: String): Boolean {
        // Reuse needs the same id and the same content: campaign 20 with "same" matches only a
        // view whose last load was 20 with "same".
        return !destroyed && this.campaignId == campaignId && this.content == content
    }

    /**
     * Loads the host page with the URL-encoded content, unless this view already holds it.
     *
     * @return true when it loaded, false when it can be reused as it is.
     */
    @Throws(UnsupportedEncodingException::class)
    fun load(campaignId: Long, content: String, host: String): Boolean {
        if (canReuse(campaignId, content)) {
            return false
        }
        // Encoding makes the content a single query value, so {"a":1} becomes %7B%22a%22%3A1%7D;
        // if encoding throws, the id and content stay as they were.
        loadUrl(host + "?content=" + URLEncoder.encode(content, "UTF-8"))
        this.campaignId = campaignId
        this.content = content
        return true
    }

    /**
     * Tells the callback once that the creative exits, then destroys the web view.
     */
    override fun destroy() {
        if (destroyed) {
            return
        }
        // Set before the callback is told, so a callback that calls destroy again returns at once.
        destroyed = true
        callback?.onExit(this, null)
        super.destroy()
    }

    inner class CreativeBridge {
        @JavascriptInterface
        @Keep
        fun start() {
            // Posting moves the call from the JavaScript thread to the main thread, where views
            // may be changed.
            mainHandler.post { callback?.onStart(this@InAppWebView) }
        }

        @JavascriptInterface
        @Keep
        fun exit(reason: String?) {
            mainHandler.post { callback?.onExit(this@InAppWebView, reason) }
        }
    }

    companion object {
        const val JS_INTERFACE_NAME = "aiqCreativeStudio"
    }
}
