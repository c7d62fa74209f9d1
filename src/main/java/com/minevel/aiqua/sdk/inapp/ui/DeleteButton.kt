/*
 * Builds a square image view sized from ScreenMetrics, placed bottom-centre in a RelativeLayout
 * parent, that starts hidden.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.quantumgraph.qg.R

internal class DeleteButton(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    init {
        val metrics = ScreenMetrics(context)

        val layoutParams = RelativeLayout.LayoutParams(
            metrics.deleteButtonSize().toInt(),
            metrics.deleteButtonSize().toInt()
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            addRule(RelativeLayout.CENTER_HORIZONTAL)
            bottomMargin = metrics.closeButtonBottomMargin().toInt()
        }

        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.inapp_delete_button))
        setLayoutParams(layoutParams)
        // Starts GONE, so it takes no space until some caller makes it visible.
        visibility = GONE
    }
}
