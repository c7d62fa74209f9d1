/*
 * Writes debug and error lines under one tag, with or without a throwable. A message goes through
 * String.format only when arguments are given, so a message that contains % and has no arguments
 * is logged as written.
 */
package com.minevel.common

import android.util.Log

/**
 * The library's logger: formats a message with its arguments and writes it to [Log] under one tag.
 */
internal object MinevelLogger {

    private const val TAG = "Minevel"

    object Loggers {

        fun d(message: String, vararg args: Any?) {
            Log.d(TAG, format(message, args))
        }

        fun d(t: Throwable, message: String, vararg args: Any?) {
            Log.d(TAG, format(message, args), t)
        }

        fun e(t: Throwable, message: String, vararg args: Any?) {
            Log.e(TAG, format(message, args), t)
        }

        private fun format(message: String, args: Array<out Any?>): String {
            return if (args.isEmpty()) message else String.format(message, *args)
        }
    }
}
