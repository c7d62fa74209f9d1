/*
 * Has a single method, so a lambda can take its place, as tests do with one that returns null.
 * fromContext opens the named file in private mode on the application context, or on the given
 * context when there is no application context.
 */
package com.minevel.common.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * Gives the [SharedPreferences] a [PreferencesHelper] works on, or null when there are none.
 */
internal fun interface PreferencesFactory {

    fun getSharedPreferences(name: String): SharedPreferences?

    companion object {
        /**
         * The application's own private preferences.
         */
        fun fromContext(context: Context): PreferencesFactory {
            val appContext = context.applicationContext ?: context
            return PreferencesFactory { name -> appContext.getSharedPreferences(name, Context.MODE_PRIVATE) }
        }
    }
}
