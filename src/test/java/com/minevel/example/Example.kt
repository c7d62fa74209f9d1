/*
 * Drives the in-app SDK from a Robolectric test the way a host app would, printing state rather
 * than asserting it. A local HTTP server starts first. An HTML campaign is shown in an InAppLayout
 * and clicked through its JavaScript bridge. A creative-studio campaign runs in an
 * InAppContainerView through its own bridge. One GET with RestClient then hits the server before
 * it stops, and one preference value is stored and read back. After each bridge call the code
 * idles the main looper, so queued work runs before the next print.
 */
package com.minevel.example

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.minevel.aiqua.sdk.inapp.CustomInAppActionListener
import com.minevel.aiqua.sdk.inapp.InAppListener
import com.minevel.aiqua.sdk.inapp.InAppTracker
import com.minevel.aiqua.sdk.inapp.model.InAppCampaign
import com.minevel.aiqua.sdk.inapp.ui.InAppContainerView
import com.minevel.aiqua.sdk.inapp.ui.InAppLayout
import com.minevel.aiqua.sdk.inapp.ui.InAppWebView
import com.minevel.common.prefs.PreferencesFactory
import com.minevel.common.prefs.PreferencesHelper
import com.minevel.common.rest.RestClient
import com.quantumgraph.qg.R
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The library used as a host app would use it, with Robolectric as the Android host; it prints what
 * happened. Run it with: mvn -B -ntp test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    /**
     * Advances the paused main looper's clock by one second, running every task due by then,
     * delayed posts included.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/hello") { exchange ->
                val bytes = "{\"greeting\":\"hello\",\"user\":\"${exchange.requestHeaders.getFirst("X-User")}\"}".toByteArray()
                // The length passed here fixes the response size, so it must equal the byte count
                // written next.
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val host = "http://127.0.0.1:${server.address.port}"

        // An HTML campaign: the badge, auto-expanded, then one click on the sale button.
        val campaign = InAppCampaign(activity, JSONObject("""{"campaignId": 101, "autoExpand": true,
            "closeButton": true, "closable": true, "html": "<html><body><button aiq-deeplink='shop://sale'
            aiq-event-name='sale_tapped'>Sale</button></body></html>"}"""))
        val layout = InAppLayout(activity, campaign, object : CustomInAppActionListener {
            override fun onClose() = println("app listener: onClose")
            override fun onDismiss() = println("app listener: onDismiss")
        }, true)
        activity.setContentView(layout)
        val webView = layout.findViewById<WebView>(R.id.inapp_custom)!!
        // The web view's part: the page finishes and the injected script reports the click.
        shadowOf(webView).webViewClient.onPageFinished(webView, "")
        idle()
        println("html campaign shown: expanded=${layout.getExpanded()}, badge visible=${layout.badge.visibility == View.VISIBLE}")
        (shadowOf(webView).getJavascriptInterface("aiqMobileSdk") as InAppLayout.JsBridge)
            .sendData("shop://sale", "sale_tapped", false, false)
        idle()
        println("after the click: expanded=${layout.getExpanded()}, badge visible=${layout.badge.visibility == View.VISIBLE}")
        // nextStartedActivity pops the next intent the application started; it is null, and null
        // is printed, if nothing was started.
        println("deep link started: ${shadowOf(activity.application).nextStartedActivity?.dataString}")
        // Sorting the stored entries gives a stable print order.
        println("tracked: ${activity.getSharedPreferences(InAppTracker.PREFS_NAME, Context.MODE_PRIVATE).all.toSortedMap()}")

        // A creative-studio campaign in the container: the creative starts, then exits.
        val creative = InAppCampaign(activity, JSONObject().put("campaignId", 202).put("creativeStudio", "{\"scene\":\"spin\"}"))
        val container = InAppContainerView(activity, "$host/creative", creative, object : InAppListener {
            override fun onStart() = println("container listener: onStart")
            override fun onExit(reason: String?) = println("container listener: onExit($reason)")
            override fun onClose() = println("container listener: onClose")
        })
        activity.setContentView(container)
        // Child index 1 is cast to InAppWebView; a different child order in the container would
        // throw ClassCastException here.
        val creativeView = container.getChildAt(1) as InAppWebView
        println("creative loaded: ${shadowOf(creativeView).lastLoadedUrl}")
        val bridge = shadowOf(creativeView).getJavascriptInterface(InAppWebView.JS_INTERFACE_NAME) as InAppWebView.CreativeBridge
        bridge.start()
        idle()
        println("creative visible: ${creativeView.visibility == View.VISIBLE}")
        bridge.exit("finished")
        idle()
        println("container children after exit: ${container.childCount}")

        // One GET with the REST client.
        val responses = LinkedBlockingQueue<Any>()
        // The callbacks may run off the test thread, so a blocking queue carries the result back;
        // a null success value becomes the string null because the queue rejects null elements.
        RestClient().get("$host/api/hello", mapOf("X-User" to "ada"), { responses.put(it ?: "null") }, { responses.put(it) })
        // poll returns null if neither callback fires within ten seconds.
        println("rest GET: ${responses.poll(10, TimeUnit.SECONDS)}")
        // The server stops only after the GET, the last use of it, and with no delay for open
        // exchanges.
        server.stop(0)

        // One value through the preferences helper.
        val prefs = PreferencesHelper("example", PreferencesFactory.fromContext(activity))
        prefs.set("launches", 1)
        println("preferences: launches=${prefs.get<Int>("launches")}")
    }
}
