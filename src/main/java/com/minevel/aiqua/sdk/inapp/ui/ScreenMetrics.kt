/*
 * Turns three fixed dp sizes into pixels using the display density read once at construction; at
 * density 2.0 the 32 dp close button is 64 pixels and the 48 dp margin is 96.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context

/**
 * Sizes of the in-app controls in pixels: their dp times the display density.
 */
internal class ScreenMetrics(context: Context) {

    private val density = context.resources.displayMetrics.density

    fun closeButtonSize(): Float = CLOSE_BUTTON_SIZE_DP * density

    fun deleteButtonSize(): Float = DELETE_BUTTON_SIZE_DP * density

    fun closeButtonBottomMargin(): Float = CLOSE_BUTTON_BOTTOM_MARGIN_DP * density

    companion object {
        private const val CLOSE_BUTTON_SIZE_DP = 32f
        private const val DELETE_BUTTON_SIZE_DP = 64f
        private const val CLOSE_BUTTON_BOTTOM_MARGIN_DP = 48f
    }
}
