package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.minevel.aiqua.sdk.inapp.InAppListener
import com.minevel.aiqua.sdk.inapp.model.InAppCampaign
import com.minevel.common.MinevelLogger
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference

/**
 * This is a container for the shared InAppWebView. It hosts the web view with an overlay,
 * shows and hides the web view's custom views and forwards start/exit events to the listener.
 */
internal class InAppContainerView @Throws(UnsupportedEncodingException::class) constructor(
    context: Context,
    private val creativeStudioHost: String,
    private val inAppContent: InAppCampaign,
    private val listener: InAppListener?
) : FrameLayout(context) {

    /**
     * Stays null when the campaign has no creative studio content, so onStart then skips the
     * overlay.
     */
    private var overlayView: View? = null
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    private val callback = object : InAppWebView.WebViewCallback {

        override fun onShowCustomView(
            view: InAppWebView,
            newCustomView: View?,
            newCallback: WebChromeClient.CustomViewCallback?
        ) {
            // only show custom view for the shared instance
            if (view == sharedWebViewRef?.get()) {
                MinevelLogger.Loggers.d("show custom view: %s", newCustomView)

                // remove view from current parent view
                (newCustomView?.parent as? ViewGroup)?.let {
                    // addView below throws if the view still has a parent.
                    it.removeView(newCustomView)
                }

                // add view to this container view
                this@InAppContainerView.addView(newCustomView)

                // Kept so onDetachedFromWindow can remove the view and call onCustomViewHidden.
                customView = newCustomView
                customViewCallback = newCallback
            }
        }

        override fun onHideCustomView(view: InAppWebView) {
            // only hide custom view for the shared instance
            if (view == sharedWebViewRef?.get()) {
                MinevelLogger.Loggers.d("hide custom view: %s", customView)

                (customView?.parent as? ViewGroup)?.let {
                    it.removeView(customView)
                }

                customView = null
                customViewCallback = null
            }
        }

        override fun onStart(view: InAppWebView) {
            MinevelLogger.Loggers.d("onStart: %s", view)

            // After a successful load both views are INVISIBLE, and onStart is what reveals them.
            overlayView?.run {
                if (visibility != VISIBLE) {
                    // show overlay view
                    visibility = VISIBLE
                }
            }

            sharedWebViewRef?.get()?.run {
                if (visibility != VISIBLE) {
                    // start show web view, make it visible and request focus
                    visibility = VISIBLE
                }
                // Focus is requested even when already visible, because the back-key listener only
                // receives keys while the web view has focus.
                requestFocus()
            }

            listener?.onStart()
        }

        override fun onExit(view: InAppWebView, reason: String?) {
            MinevelLogger.Loggers.d("onExit: %s", view)

            // always remove web view from its current parent after exit
            (view.parent as? ViewGroup)?.removeView(view)

            // Only the shared web view clears the reference and notifies the listener, so an
            // older, replaced web view is just detached. Once cleared, the next container creates
            // a fresh web view.
            if (view == sharedWebViewRef?.get()) {
                sharedWebViewRef = null

                listener?.onExit(reason)
            }
        }
    }

    init {
        // get content from creative studio if has one
        val creativeStudioContent = inAppContent.creativeStudioContent()

        if (creativeStudioContent != null) {
            // check and get reuse web view if present
            val prevWebView: InAppWebView? = sharedWebViewRef?.get()

            // No live shared view creates a new one, a reusable one is kept, and otherwise the old
            // one is destroyed and replaced. A collected weak reference counts as no view.
            val inAppWebView: InAppWebView = if (prevWebView == null) {
                MinevelLogger.Loggers.d(
                    "init (new): %s, %s, %s, %s",
                    creativeStudioHost,
                    inAppContent,
                    listener,
                    context
                )

                // the first InAppContainerView creates the InAppWebView for shared usage
                InAppWebView(MutableContextWrapper(context.applicationContext)).also {
                    // Built on the application context inside a MutableContextWrapper so it can
                    // outlive one container, and the base context is swapped on each init below.
                    sharedWebViewRef = WeakReference(it)
                }
            } else {
                (prevWebView.parent as? ViewGroup)?.removeView(prevWebView)

                // The previous view was detached above whether or not it is reused, since it may
                // still sit in an older container.
                if (prevWebView.canReuse(inAppContent.campaignId(), creativeStudioContent)) {
                    MinevelLogger.Loggers.d(
                        "init (reuse): %s, %s, %s, %s",
                        creativeStudioHost,
                        inAppContent,
                        listener,
                        context
                    )

                    prevWebView
                } else {
                    MinevelLogger.Loggers.d(
                        "init (remove and new): %s, %s, %s, %s",
                        creativeStudioHost,
                        inAppContent,
                        listener,
                        context
                    )

                    prevWebView.destroy()

                    InAppWebView(MutableContextWrapper(context.applicationContext)).also {
                        sharedWebViewRef = WeakReference(it)
                    }
                }
            }

            inAppWebView.run {
                isFocusable = true
                isFocusableInTouchMode = true
                setCallback(this@InAppContainerView.callback)

                // update context for logger and webview usage
                (this.context as? MutableContextWrapper)?.run {
                    baseContext = context
                }

                setHasOverlay(true)

                val overlay = View(context).also { view ->
                    // half transparent black
                    view.setBackgroundColor(Color.argb(128, 0, 0, 0))
                    view.setOnClickListener { /* consume clicks on the overlay */ }
                }

                // only handle key click for back
                setOnKeyListener { _, keyCode, keyEvent ->
                    if (KeyEvent.KEYCODE_BACK == keyCode && keyEvent.action == KeyEvent.ACTION_DOWN) {
                        MinevelLogger.Loggers.d(
                            "back pressed: %d, %s",
                            keyCode,
                            keyEvent
                        )

                        destroy()

                        // Consumes only the back key's ACTION_DOWN, while its ACTION_UP and all
                        // other keys return false and pass on.
                        true
                    } else {
                        false
                    }
                }

                // overlay view
                this@InAppContainerView.overlayView = overlay

                // add to container view
                this@InAppContainerView.addView(this@InAppContainerView.overlayView)
                // Added after the overlay so it draws above it, since FrameLayout draws later
                // children on top.
                this@InAppContainerView.addView(this)

                // load content after the views are added
                val loaded = load(inAppContent.campaignId(), creativeStudioContent, creativeStudioHost)
                if (loaded) {
                    // hide if loaded
                    overlayView?.visibility = INVISIBLE
                    visibility = INVISIBLE
                } else {
                    // keep the overlay in sync with the web view
                    overlayView?.visibility = visibility
                    if (visibility == VISIBLE) {
                        requestFocus()
                    }
                }
            }
        } else {
            // Without creative studio content the container stays empty and no callback is
            // registered.
            MinevelLogger.Loggers.d(
                "init but no creative studio: %s, %s, %s",
                creativeStudioHost,
                inAppContent,
                listener
            )
        }
    }

    /**
     * Removes the custom view and calls onCustomViewHidden only while it is still attached, and
     * both fields are cleared either way.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        (customView?.parent as? ViewGroup)?.let { parent ->
            MinevelLogger.Loggers.d("detached and remove custom view")

            parent.removeView(customView)

            customViewCallback?.onCustomViewHidden()
        }

        customView = null
        customViewCallback = null
    }

    companion object {

        /**
         * Shared across all containers. The weak reference lets the web view be collected once no
         * container holds it.
         */
        private var sharedWebViewRef: WeakReference<InAppWebView>? = null
    }
}
