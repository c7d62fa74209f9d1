/*
 * Drives InAppContainerView with real campaigns and a listener that records each call as text. The
 * tests check four things. A creative loads hidden, appears on start, and is removed on exit. A
 * shared web view is reused only for the same id and content. Back key down destroys it. Custom
 * views are added and removed, and released when the container leaves the window.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.minevel.aiqua.sdk.inapp.InAppListener
import com.minevel.aiqua.sdk.inapp.model.InAppCampaign
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class InAppContainerViewTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = mutableListOf<String>()
    private val listener = object : InAppListener {
        override fun onStart() { calls += "onStart" }
        override fun onExit(reason: String?) { calls += "onExit:$reason" }
        override fun onClose() { calls += "onClose" }
    }

    /**
     * The campaign holds only an id and creative-studio content; put with a null value removes the
     * key, so that campaign has no creative.
     */
    private fun container(id: Long, content: String?) = InAppContainerView(activity, HOST,
        InAppCampaign(activity, JSONObject().put("campaignId", id).put("creativeStudio", content)), listener)

    /**
     * Relies on the web view being the container's second child, after the overlay at index 0.
     */
    private fun InAppContainerView.webView() = getChildAt(1) as InAppWebView

    private fun InAppWebView.bridge() =
        shadowOf(this).getJavascriptInterface(InAppWebView.JS_INTERFACE_NAME) as InAppWebView.CreativeBridge

    /**
     * Bridge calls post to the main looper, so the test runs the queued tasks before checking.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun creativeLoadsHiddenStartsShownAndExitRemovesWebView() {
        val container = container(10, "{\"a\":1}")
        activity.setContentView(container)
        val overlay = container.getChildAt(0)
        val webView = container.webView()
        assertEquals(View.INVISIBLE, overlay.visibility)
        assertEquals(View.INVISIBLE, webView.visibility)
        // The content is URL-encoded into the query, so the braces, quotes and colon appear as
        // percent escapes.
        assertEquals("$HOST?content=%7B%22a%22%3A1%7D", shadowOf(webView).lastLoadedUrl)

        webView.bridge().start()
        idle()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.VISIBLE, webView.visibility)

        webView.bridge().exit("done")
        idle()
        assertNull(webView.parent)
        assertEquals(listOf("onStart", "onExit:done"), calls)

        // A container for a campaign without creative content adds no children.
        assertEquals(0, container(11, null).childCount)
    }

    @Test
    fun sharedWebViewIsReusedForSameContentAndReplacedForOther() {
        val first = container(20, "same").webView()
        val reused = container(20, "same")
        // A second container with the same id and content takes over the first web view, and its
        // overlay still starts hidden.
        assertSame(first, reused.webView())
        assertEquals(View.INVISIBLE, reused.getChildAt(0).visibility)

        val replaced = container(20, "other").webView()
        assertNotSame(first, replaced)
        // Different content replaces the shared view: the old one is destroyed, which reports exit
        // once with a null reason.
        assertTrue(shadowOf(first).wasDestroyCalled())
        assertEquals(listOf("onExit:null"), calls)
    }

    @Test
    fun backKeyDownDestroysWebViewAndIsConsumed() {
        val webView = container(30, "back").webView()
        // WebView hands keys to its engine, which Robolectric lacks, so the listener is called here.
        val keyListener = ReflectionHelpers.getField<View.OnKeyListener>(
            ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener")
        val back = { action: Int -> keyListener.onKey(webView, KeyEvent.KEYCODE_BACK, KeyEvent(action, KeyEvent.KEYCODE_BACK)) }
        // Key up returns false and leaves the view alive.
        assertFalse(back(KeyEvent.ACTION_UP))
        assertFalse(shadowOf(webView).wasDestroyCalled())

        // Key down is consumed, destroys the view, detaches it and reports exit with a null
        // reason.
        assertTrue(back(KeyEvent.ACTION_DOWN))
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(webView.parent)
        assertEquals(listOf("onExit:null"), calls)
    }

    @Test
    fun customViewShownHiddenAndRemovedOnDetach() {
        val container = container(40, "video")
        activity.setContentView(container)
        val chrome = shadowOf(container.webView()).webChromeClient
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }

        val custom = View(activity)
        chrome.onShowCustomView(custom, callback)
        // The custom view is added to the container itself.
        assertSame(container, custom.parent)
        chrome.onHideCustomView()
        assertNull(custom.parent)
        // Hiding from the page does not call the custom-view callback.
        assertEquals(0, hidden)

        chrome.onShowCustomView(custom, callback)
        // Replacing the content view detaches the container, which removes the custom view and
        // calls the callback once.
        activity.setContentView(FrameLayout(activity))
        assertNull(custom.parent)
        assertEquals(1, hidden)
    }

    companion object {
        private const val HOST = "http://127.0.0.1/creative"
    }
}
