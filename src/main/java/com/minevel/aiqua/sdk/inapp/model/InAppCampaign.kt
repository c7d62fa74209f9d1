/*
 * Wraps a campaign's JSON with typed accessors. Flags default to false when missing, the HTML must
 * not be empty, and creative-studio content is optional. The closed-permanently flag lives in
 * private preferences keyed by the campaign id. Deep links start from the stored context.
 */
package com.minevel.aiqua.sdk.inapp.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.minevel.aiqua.sdk.inapp.InAppException
import com.minevel.common.prefs.PreferencesFactory
import com.minevel.common.prefs.PreferencesHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * An in-app campaign read from its JSON. Whether it was closed permanently is stored per campaign
 * id, so every object for the same id sees it.
 */
internal class InAppCampaign(context: Context, private val json: JSONObject) {

    /**
     * The application context is kept so the campaign does not hold an activity;
     * FLAG_ACTIVITY_NEW_TASK is needed because startActivity is then called outside an activity.
     */
    private val context: Context = context.applicationContext ?: context
    private val prefs = PreferencesHelper(PREFS_NAME, PreferencesFactory.fromContext(context))

    @Throws(JSONException::class)
    fun campaignId(): Long {
        return json.getLong(KEY_CAMPAIGN_ID)
    }

    @Throws(InAppException::class)
    fun htmlContent(): String {
        // optString turns a JSON null into the text "null", so null is turned into empty first; a
        // missing key also gives empty, and both throw below.
        val html = if (json.isNull(KEY_HTML)) "" else json.optString(KEY_HTML)
        if (html.isEmpty()) {
            // opt is used so that a missing id cannot throw a second exception; the message then
            // shows null.
            throw InAppException("Campaign has no HTML: ${json.opt(KEY_CAMPAIGN_ID)}")
        }
        return html
    }

    fun creativeStudioContent(): String? {
        // Null, missing and empty all give null, so callers test only one case.
        return if (json.isNull(KEY_CREATIVE_STUDIO)) null else json.optString(KEY_CREATIVE_STUDIO).ifEmpty { null }
    }

    fun hasDimBackground(): Boolean = json.optBoolean(KEY_DIM_BACKGROUND, false)

    fun hasCloseButton(): Boolean = json.optBoolean(KEY_CLOSE_BUTTON, false)

    fun autoExpand(): Boolean = json.optBoolean(KEY_AUTO_EXPAND, false)

    val isClosable: Boolean
        get() = json.optBoolean(KEY_CLOSABLE, false)

    fun isClosedPermanently(): Boolean {
        // Campaigns never stored read false; campaignId() throws JSONException when the id is
        // missing, so this method and the setter need a valid id.
        return prefs.get(closedPermanentlyKey(), false)
    }

    fun setClosedPermanently(closedPermanently: Boolean) {
        prefs.set(closedPermanentlyKey(), closedPermanently)
    }

    /**
     * Opens a non-empty link with ACTION_VIEW in a new task.
     */
    fun handleDeepLink(link: String) {
        if (link.isEmpty()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun closedPermanentlyKey() = "${campaignId()}:closed_permanently"

    companion object {
        private const val PREFS_NAME = "aiqua_inapp_campaigns"

        private const val KEY_CAMPAIGN_ID = "campaignId"
        private const val KEY_HTML = "html"
        private const val KEY_CREATIVE_STUDIO = "creativeStudio"
        private const val KEY_DIM_BACKGROUND = "dimBackground"
        private const val KEY_CLOSE_BUTTON = "closeButton"
        private const val KEY_AUTO_EXPAND = "autoExpand"
        private const val KEY_CLOSABLE = "closable"
    }
}
