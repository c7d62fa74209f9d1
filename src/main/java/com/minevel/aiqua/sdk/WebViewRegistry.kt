/*
 * Maps each application context to one registry, and each registry holds its web views in a weak
 * set, so registering a view never keeps it alive. The registry map and each view set are each
 * locked on themselves.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import android.webkit.WebView
import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps, weakly, the web views the SDK creates, one registry per application.
 */
internal class WebViewRegistry private constructor() {

    private val webViews: MutableSet<WebView> = Collections.newSetFromMap(WeakHashMap())

    fun register(webView: WebView) {
        synchronized(webViews) {
            webViews.add(webView)
        }
    }

    companion object {
        private val registries = WeakHashMap<Context, WebViewRegistry>()

        fun get(context: Context): WebViewRegistry {
            // Keying on the application context makes every activity of one app share a registry;
            // a context without one is used as its own key.
            val appContext = context.applicationContext ?: context
            return synchronized(registries) {
                registries.getOrPut(appContext) { WebViewRegistry() }
            }
        }
    }
}
