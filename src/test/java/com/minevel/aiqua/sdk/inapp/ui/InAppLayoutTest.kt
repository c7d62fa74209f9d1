/*
 * Exercises InAppLayout with campaigns built from JSON flags and a listener that records its
 * calls. Each test shows a layout, fires page-finished by hand, and idles the main looper for a
 * second so posted work runs. The tests check script injection and auto-expand, and expanding from
 * the badge and collapsing with the close button or dim area. They also check the JavaScript
 * bridge's deep links, event counts and permanent close, and what exit and destroy do.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.minevel.aiqua.sdk.inapp.CustomInAppActionListener
import com.minevel.aiqua.sdk.inapp.InAppException
import com.minevel.aiqua.sdk.inapp.InAppTracker
import com.minevel.aiqua.sdk.inapp.model.InAppCampaign
import com.quantumgraph.qg.R
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppLayoutTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = mutableListOf<String>()
    private val listener = object : CustomInAppActionListener {
        override fun onClose() { calls += "onClose" }
        override fun onDismiss() { calls += "onDismiss" }
    }

    /**
     * Every flag named is set to true; each campaign gets the same HTML with one aiq-deeplink
     * anchor.
     */
    private fun campaign(id: Long, vararg flags: String) = InAppCampaign(activity, JSONObject()
        .put("campaignId", id)
        .put("html", "<html><body><a aiq-deeplink='app://offer'>Offer</a></body></html>")
        .apply { flags.forEach { put(it, true) } })

    private fun show(campaign: InAppCampaign): InAppLayout {
        val layout = InAppLayout(activity, campaign, listener, true)
        activity.setContentView(layout)
        val webView = layout.webView()
        // Robolectric runs no page, so onPageFinished is called here to start what the layout does
        // after loading.
        shadowOf(webView).webViewClient.onPageFinished(webView, "")
        idle()
        return layout
    }

    /**
     * Idling a whole second also runs delayed posts, not only those due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun InAppLayout.webView(): WebView = findViewById<WebView>(R.id.inapp_custom)!!

    private fun InAppLayout.click(deepLink: String, eventName: String, close: Boolean, closePermanent: Boolean) {
        // The layout registers its bridge as "aiqMobileSdk"; sendData takes a deep link, an event
        // name and the two close flags.
        val bridge = shadowOf(webView()).getJavascriptInterface("aiqMobileSdk") as InAppLayout.JsBridge
        bridge.sendData(deepLink, eventName, close, closePermanent)
        idle()
    }

    private fun count(id: Long, event: String) =
        activity.getSharedPreferences(InAppTracker.PREFS_NAME, Context.MODE_PRIVATE).getInt("$id:$event", 0)

    @Test
    fun pageFinishedInjectsScriptsShowsBadgeAndAutoExpands() {
        val layout = show(campaign(1, "autoExpand"))

        val shadow = shadowOf(layout.webView())
        assertTrue(shadow.lastLoadDataWithBaseURL.data.contains("aiq-deeplink"))
        // The HTML went in through loadDataWithBaseURL, and the last URL loaded calls
        // aiqMobileSdk.sendData.
        assertTrue(shadow.lastLoadedUrl.contains("aiqMobileSdk.sendData"))
        assertTrue(layout.getExpanded())
        assertEquals(View.GONE, layout.badge.visibility)
        // Auto-expand hides the badge and counts one open.
        assertEquals(1, count(1, "open"))

        assertThrows(InAppException::class.java) {
            // A campaign without HTML makes the constructor throw.
            InAppLayout(activity, InAppCampaign(activity, JSONObject().put("campaignId", 2)), listener, true)
        }
    }

    @Test
    fun badgeExpandsAndCloseButtonOrDimAreaCollapses() {
        val layout = show(campaign(3, "closeButton"))
        assertEquals(View.VISIBLE, layout.badge.visibility)
        assertFalse(layout.getExpanded())

        // The badge tap goes through InAppListener.onClose, which the layout treats as a toggle,
        // so here it expands.
        layout.badge.getChildAt(0).performClick()
        idle()
        val closeButton = layout.findViewById<View>(R.id.inapp_dismiss_button)!!
        assertTrue(layout.getExpanded())
        assertEquals(View.VISIBLE, closeButton.visibility)
        assertEquals(1, count(3, "open"))

        closeButton.performClick()
        idle()
        assertFalse(layout.getExpanded())
        assertEquals(View.VISIBLE, layout.badge.visibility)
        assertEquals(1, count(3, "close"))
        // Collapsing with the close button counts a close but tells the custom listener nothing.
        assertEquals(emptyList<String>(), calls)

        // No close button; closable and closed permanently: the dim area collapses and tells onClose.
        val closable = campaign(4, "closable")
        closable.setClosedPermanently(true)
        val other = show(closable)
        other.badge.getChildAt(0).performClick()
        idle()
        assertEquals(View.GONE, other.findViewById<View>(R.id.inapp_dismiss_button)!!.visibility)
        // Child 0 is the dim area; tapping it collapses the campaign.
        other.getChildAt(0).performClick()
        idle()
        assertFalse(other.getExpanded())
        assertEquals(listOf("onClose"), calls)
    }

    @Test
    fun clickBridgeOpensDeepLinksCountsEventsAndClosesPermanently() {
        val layout = show(campaign(5, "autoExpand", "closable"))

        // Even with close false, a deep link starts ACTION_VIEW, collapses the layout and calls
        // onClose.
        layout.click("app://offer", "", false, false)
        assertFalse(layout.getExpanded())
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("app://offer", started.dataString)
        assertEquals(listOf("onClose"), calls)

        layout.click("", "add_to_cart", false, false)
        assertEquals(1, count(5, "add_to_cart"))

        // Permanent close calls onClose, then onDismiss, and stores the flag, which a new campaign
        // object with id 5 reads.
        layout.click("", "", false, true)
        assertEquals(listOf("onClose", "onClose", "onDismiss"), calls)
        assertTrue(campaign(5).isClosedPermanently())
        // Each of the three bridge calls counted one click.
        assertEquals(3, count(5, InAppTracker.CLICK))
    }

    @Test
    fun exitTellsCustomCloseAndDestroyDestroysWebView() {
        val layout = show(campaign(6))
        layout.onExit("done")
        assertEquals(listOf("onClose"), calls)

        layout.destroy()
        // A second destroy must not fail.
        layout.destroy()
        assertTrue(shadowOf(layout.webView()).wasDestroyCalled())
    }
}
