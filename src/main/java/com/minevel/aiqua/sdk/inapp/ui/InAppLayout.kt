/*
 * Shows an HTML in-app campaign as a collapsible panel: a dim backdrop, a centred WebView, an
 * optional close button and a badge, all created hidden. When the page finishes loading, the
 * WebView client injects a viewport tag and a click handler, then shows the badge and, if the
 * campaign auto-expands, expands the panel. Taps on the backdrop, the close button or marked page
 * elements switch between the expanded WebView and the collapsed badge, with or without animation.
 * Page clicks reach JsBridge, which on the main thread tracks events, notifies the
 * CustomInAppActionListener and runs deep links.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.Keep
import com.minevel.aiqua.sdk.WebViewRegistry
import com.minevel.aiqua.sdk.inapp.CustomInAppActionListener
import com.minevel.aiqua.sdk.inapp.InAppException
import com.minevel.aiqua.sdk.inapp.InAppListener
import com.minevel.aiqua.sdk.inapp.InAppTracker
import com.minevel.aiqua.sdk.inapp.model.InAppCampaign
import com.minevel.common.MinevelLogger
import com.quantumgraph.qg.R
import org.json.JSONException

@SuppressLint("LongLogTag", "ViewConstructor")
internal class InAppLayout @Throws(InAppException::class) constructor(
    context: Context,
    private val campaign: InAppCampaign,
    private val customActionListener: CustomInAppActionListener,
    private val closeOnAction: Boolean
) : RelativeLayout(context), InAppListener {

    private val dimView: View
    private val webView: WebView

    private val closeButton: CloseButton
    /**
     * Set by destroy so the WebView is destroyed at most once.
     */
    private var destroyed = false

    val badge = CampaignBadge(context, campaign, this, false)

    init {
        id = R.id.inapp_html
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        dimView = View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // A tap on the backdrop toggles the panel the same way as the close button, so tapping
            // outside the web view collapses it.
            setOnClickListener { onToggleRequested(true) }
        }

        clipToPadding = false
        // An alpha of 128 out of 255 makes the black backdrop about half opaque; without dimming
        // the backdrop is transparent but still catches taps.
        if (campaign.hasDimBackground()) {
            dimView.setBackgroundColor(Color.BLACK)
            dimView.background.alpha = 128
        } else {
            dimView.setBackgroundColor(Color.TRANSPARENT)
        }

        webView = WebView(context).apply {
            id = R.id.inapp_custom
            isLongClickable = true
            // Consumes every long press so the WebView's own long-press handling does not run.
            setOnLongClickListener { true }
            setBackgroundColor(Color.TRANSPARENT)

            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also {
                val webViewMargin = context.resources.getDimension(R.dimen.web_view_margin).toInt()
                it.setMargins(webViewMargin, webViewMargin, webViewMargin, webViewMargin)
                it.addRule(CENTER_IN_PARENT)
            }

            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            // JavaScript must be on for the scripts injected in onPageFinished and for the
            // aiqMobileSdk bridge to work.
            settings.javaScriptEnabled = true
        }

        WebViewRegistry.get(context).register(webView)
        // Page scripts reach the bridge as aiqMobileSdk, the name the injected click handler
        // calls.
        webView.addJavascriptInterface(JsBridge(), "aiqMobileSdk")
        webView.loadDataWithBaseURL("", campaign.htmlContent(), "text/html", "UTF-8", "")
        webView.webChromeClient = WebChromeClient()
        // Passing this layout lets the client call showBadgeAndNotify once the page has loaded.
        webView.webViewClient = InAppWebViewClient(webView, this)

        closeButton = CloseButton(context).apply {
            id = R.id.inapp_dismiss_button
            setDrawable(false)
            setOnClickListener { onToggleRequested(true) }

            val closeButtonSize = ScreenMetrics(context).closeButtonSize().toInt()
            layoutParams = RelativeLayout.LayoutParams(
                closeButtonSize,
                closeButtonSize
            ).also {
                // Pinned to the web view's top and end edges, with top and right margins pulling
                // it inside that corner.
                it.addRule(ALIGN_TOP, webView.id)
                it.addRule(ALIGN_END, webView.id)
                val margin =
                    context.resources.getDimension(R.dimen.creative_close_button_margin).toInt()
                it.setMargins(0, margin, margin, 0)
            }
        }

        addView(dimView)
        addView(webView)
        addView(closeButton)
        addView(badge, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // The panel stays hidden until onPageFinished calls showBadgeAndNotify.
        closeButton.visibility = GONE
        dimView.visibility = GONE
        webView.visibility = GONE
        badge.visibility = GONE
    }

    /**
     * Both paths switch between expanded (web view VISIBLE) and collapsed (web view GONE).
     */
    private fun onToggleRequested(toggleAnimated: Boolean) {
        if (toggleAnimated) {
            toggleAnimated()
        } else {
            toggleInstant()
        }
    }

    /**
     * Stays true during a collapse animation, because the web view only becomes GONE in that
     * animation's end action.
     */
    fun getExpanded(): Boolean {
        return webView.visibility == VISIBLE
    }

    fun getTopMargin(): Int {
        return badge.topMargin
    }

    private fun animateCollapse() {
        // Alpha is set to 1 first, so the fade always starts from fully opaque.
        webView.alpha = 1f
        webView.animate()
            .alpha(0f)
            .setDuration(ANIMATION_DURATION)
            .setInterpolator(DecelerateInterpolator(1f))
            .withStartAction {
                closeButton.visibility = GONE
                // The backdrop fades over 300 ms while the web view fades over ANIMATION_DURATION.
                dimView.animate()
                    .setDuration(300L)
                    .alpha(0f)
                    .start()
            }
            .withEndAction {
                webView.visibility = GONE
                dimView.visibility = GONE
                badge.visibility = VISIBLE
            }
            .start()
    }

    private fun animateExpand() {
        dimView.visibility = VISIBLE
        // The views are made VISIBLE at alpha 0 before fading in, so webView.visibility already
        // reads VISIBLE and a second toggle during the fade collapses the panel.
        dimView.alpha = 0f
        webView.visibility = VISIBLE
        webView.alpha = 0f
        webView.animate()
            .alpha(1f)
            .setDuration(ANIMATION_DURATION)
            .setInterpolator(DecelerateInterpolator(1f))
            .withStartAction {
                badge.visibility = GONE
                dimView.animate()
                    .setDuration(ANIMATION_DURATION)
                    .alpha(1f)
                    .start()

                if (campaign.hasCloseButton()) {
                    closeButton.alpha = 0f
                    closeButton.visibility = VISIBLE
                    // alphaBy(1f), starting from the alpha of 0 set above, ends fully opaque.
                    closeButton.animate()
                        .setDuration(ANIMATION_DURATION)
                        .alphaBy(1f)
                }
            }
            .start()
    }

    private fun toggleAnimated() {
        if (webView.visibility == VISIBLE) {
            InAppTracker.track(context, campaign.campaignId(), "close")

            animateCollapse()

            // notify the listener when a closable campaign is closed permanently
            if (campaign.isClosable && campaign.isClosedPermanently()) {
                // Fires only if the campaign is already marked permanently closed; in sendData
                // this toggle runs before setClosedPermanently, so that path reports onClose from
                // its own check instead.
                customActionListener.onClose()
            }

        } else if (webView.visibility == GONE) {
            InAppTracker.track(context, campaign.campaignId(), "open")
            animateExpand()
        }
    }

    /**
     * Same state switch as toggleAnimated, but with no tracking, listener calls or fading.
     */
    private fun toggleInstant() {
        if (webView.visibility == VISIBLE) {
            webView.visibility = GONE
            dimView.visibility = GONE
            badge.visibility = VISIBLE
        } else if (webView.visibility == GONE) {
            badge.visibility = GONE
            dimView.visibility = VISIBLE
            webView.visibility = VISIBLE

            if (campaign.hasCloseButton()) {
                closeButton.visibility = VISIBLE
            }
        }
    }

    private fun showBadgeAndNotify() {
        badge.visibility = VISIBLE
        // With autoExpand, closeOnAction decides whether the first expansion is animated (true) or
        // instant (false).
        if (campaign.autoExpand()) {
            onToggleRequested(closeOnAction)
        }
    }

    override fun onStart() {}

    /**
     * An exit is reported to the action listener as a close.
     */
    override fun onExit(reason: String?) {
        customActionListener.onClose()
    }

    /**
     * A close request toggles with animation, so it expands the panel again if it is already
     * collapsed.
     */
    override fun onClose() {
        onToggleRequested(true)
    }

    fun destroy() {
        // The flag is set before destroying, so a destroy that throws is not retried; any
        // Throwable is only logged.
        if (!destroyed) {
            destroyed = true
            try {
                webView.destroy()

                MinevelLogger.Loggers.d("destroy")
            } catch (t: Throwable) {
                MinevelLogger.Loggers.d(t, "destroy failed")
            }
        }
    }

    private class InAppWebViewClient(
        private val webView: WebView,
        private val layout: InAppLayout
    ) :
        WebViewClient() {
        /**
         * Runs after the campaign HTML loads. It adds a viewport meta tag that fixes the scale at
         * 0.95 and blocks zooming. It then installs a document-wide click listener that cancels
         * each click's default action and passes the target's aiq-* attributes to
         * aiqMobileSdk.sendData, using empty strings when the attributes are absent.
         */
        override fun onPageFinished(view: WebView, url: String) {
            //reset viewport
            webView.loadUrl("javascript:var meta = document.createElement('meta');" +
                    "meta.setAttribute('name', 'viewport');" +
                    "meta.setAttribute('content', 'width=device-width, initial-scale=0.95, maximum-scale=0.95, user-scalable=no');" +
                    "document.getElementsByTagName('head')[0].appendChild(meta);")
            //init js bridging
            webView.loadUrl("javascript:document.addEventListener(" +
                    "'click'," +
                    "function(e) {" +
                    "e.preventDefault();" +
                    "var target = e.target || e.srcElement;" +
                    "var dl = \"\";" +
                    "if (target.hasAttribute(\"aiq-deeplink\")) {" +
                    "dl = target.getAttribute('aiq-deeplink');" +
                    "}" +
                    "var close = target.hasAttribute(\"aiq-close\");" +
                    "var closePermanent = target.hasAttribute('aiq-close-kill');" +
                    "var eventName = \"\";" +
                    "if (target.hasAttribute(\"aiq-event-name\")) {" +
                    "eventName = target.getAttribute(\"aiq-event-name\");" +
                    "}" +
                    "aiqMobileSdk.sendData(dl, eventName, close, closePermanent);" +
                    "}," +
                    "false" +
                    ");")

            // The badge is shown only after both scripts have been queued.
            layout.showBadgeAndNotify()

            super.onPageFinished(view, url)
        }
    }

    /**
     * An inner class, so it reaches the layout's campaign, context and toggle.
     */
    inner class JsBridge {
        @JavascriptInterface
        @Keep
        fun sendData(deepLink: String, eventName: String, close: Boolean, closePermanent: Boolean) {
            // WebView calls JavascriptInterface methods off the main thread, so all view and
            // listener work is posted to the main looper.
            Handler(context.mainLooper).post {
                try {
                    // Example: a click on an element with aiq-close but no deep link collapses the
                    // panel, tracks any event name and calls no listener, unless aiq-close-kill is
                    // also present.
                    if (close || deepLink.isNotEmpty()) {
                        //hide webView if close flag is true or sending deep link
                        onToggleRequested(true)
                    }

                    if (eventName.isNotEmpty()) {
                        InAppTracker.track(context, campaign.campaignId(), eventName)
                    }

                    // && binds tighter than ||, so onClose fires for a permanent close, or for a
                    // deep link on a closable campaign not yet closed permanently. A deep link on
                    // a closable, not-yet-permanent campaign gives one onClose; closePermanent
                    // true gives onClose and then onDismiss.
                    if (deepLink.isNotEmpty() && campaign.isClosable && !campaign.isClosedPermanently()
                        || closePermanent) {
                        customActionListener.onClose()
                    }

                    if (closePermanent) {
                        // mark the campaign as closed permanently
                        campaign.setClosedPermanently(true)

                        // The deep link below runs only after the panel has started collapsing and
                        // the listener has been told.
                        customActionListener.onDismiss()
                    }

                    //finally run any deep link
                    campaign.handleDeepLink(deepLink)
                    InAppTracker.track(context, campaign)
                } catch (e: JSONException) {
                    // Only JSONException is caught; when it is thrown the remaining steps are
                    // skipped and it is logged.
                    MinevelLogger.Loggers.e(e, "Send custom inApp data exception")
                }
            }
        }
    }

    companion object {
        /**
         * Used for the expand fades and for the web view's fade on collapse.
         */
        private const val ANIMATION_DURATION = 250L
    }
}
