package com.minevel.aiqua.sdk.inapp

/**
 * A campaign that cannot be shown, such as one without HTML.
 */
internal class InAppException(message: String) : Exception(message)
