/*
 * An image view whose picture comes from setDrawable: the dark drawable when dark is true, the
 * light one otherwise; no image is set until it is called.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.quantumgraph.qg.R

/**
 * The close image of an expanded campaign, light or dark.
 */
internal class CloseButton(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    fun setDrawable(dark: Boolean) {
        val drawable = if (dark) R.drawable.inapp_close_dark else R.drawable.inapp_close
        setImageDrawable(ContextCompat.getDrawable(context, drawable))
    }
}
