/*
 * Two callbacks with no arguments; a permanent close brings onClose, then onDismiss.
 */
package com.minevel.aiqua.sdk.inapp

/**
 * Handed in by the app to hear when an in-app campaign is closed or dismissed.
 */
interface CustomInAppActionListener {

    fun onClose()

    fun onDismiss()
}
