/*
 * Builds a frame that fills its parent and pins one square image to the top corner that onLeft
 * chooses; the image's size comes from a dimension resource. The image's content description is
 * the campaign id, and a tap calls the listener's onClose.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.minevel.aiqua.sdk.inapp.InAppListener
import com.minevel.aiqua.sdk.inapp.model.InAppCampaign
import com.quantumgraph.qg.R

/**
 * A full-size layout holding the campaign's small badge image, [topMargin] pixels from the top at
 * the end edge, or the start edge when onLeft. Tapping the image asks the listener to close, which
 * the in-app layout takes as its toggle.
 */
@SuppressLint("ViewConstructor")
internal class CampaignBadge(
    context: Context,
    campaign: InAppCampaign,
    listener: InAppListener,
    onLeft: Boolean
) : FrameLayout(context) {

    /**
     * A pixel offset read once from resources and reused as the image's top margin below.
     */
    val topMargin: Int = context.resources.getDimensionPixelOffset(R.dimen.inapp_badge_top_margin)

    init {
        val size = context.resources.getDimensionPixelSize(R.dimen.inapp_badge_size)
        val image = AppCompatImageView(context).apply {
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.inapp_badge))
            contentDescription = campaign.campaignId().toString()
            setOnClickListener { listener.onClose() }
        }
        // START and END follow the layout direction, so in right-to-left locales the two sides
        // swap.
        val gravity = Gravity.TOP or if (onLeft) Gravity.START else Gravity.END
        addView(image, LayoutParams(size, size, gravity).also { it.topMargin = topMargin })
    }
}
