/*
 * Three callbacks an in-app view raises; onExit carries the creative's reason, or null.
 */
package com.minevel.aiqua.sdk.inapp

/**
 * Hears an in-app view start, exit and ask to close.
 */
internal interface InAppListener {

    fun onStart()

    fun onExit(reason: String?)

    fun onClose()
}
