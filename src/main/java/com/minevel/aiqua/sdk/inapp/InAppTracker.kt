/*
 * Keeps event counters per campaign in the app's private preferences. Each call builds a helper,
 * forms the key from the id and the event, and adds one to the stored integer; a missing key
 * starts at zero.
 */
package com.minevel.aiqua.sdk.inapp

import android.content.Context
import com.minevel.aiqua.sdk.inapp.model.InAppCampaign
import com.minevel.common.prefs.PreferencesFactory
import com.minevel.common.prefs.PreferencesHelper

/**
 * Counts each campaign's events in the preferences [PREFS_NAME], under the key
 * "<campaignId>:<event>".
 */
internal object InAppTracker {

    const val PREFS_NAME = "aiqua_inapp_tracker"
    const val CLICK = "click"

    /**
     * A view action, such as "open" or "close", or a custom event named by the campaign's HTML.
     */
    fun track(context: Context, campaignId: Long, action: String) {
        val prefs = PreferencesHelper(PREFS_NAME, PreferencesFactory.fromContext(context))
        val key = "$campaignId:$action"
        // Reading and writing are two steps, so the lock stops two threads in this process from
        // reading the same count and losing an increment.
        synchronized(this) {
            prefs.set(key, prefs.get(key, 0) + 1)
        }
    }

    /**
     * A click inside the campaign.
     */
    fun track(context: Context, campaign: InAppCampaign) {
        track(context, campaign.campaignId(), CLICK)
    }
}
