/*
 * Stores and reads String, Boolean, Float, Int and Long values in one named SharedPreferences
 * file, which is fetched from the factory on every call. Writes are staged on an Editor that wraps
 * the platform editor, and persist() hands them back to the helper. The helper then commits
 * synchronously or applies asynchronously, according to the strategy fixed at construction. Reads
 * come in two forms: a nullable lookup by class, which yields null for an absent file, an absent
 * key or a type mismatch, and a lookup with a fallback, which rewrites a mismatched key with that
 * fallback.
 */
package com.minevel.common.prefs

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.util.Log
import kotlin.reflect.KClass

/**
 * A simple wrapper for [SharedPreferences]. This class provides a single interface to set/get values of various types.
 */
internal class PreferencesHelper(private val name: String, private val factory: PreferencesFactory, private val persistStrategy: PersistStrategy = PersistStrategy.COMMIT) {

    // ====================================================================
    // Supportive Classes
    // ====================================================================

    enum class PersistStrategy {
        COMMIT,     // sync
        APPLY       // async
    }

    /**
     * Wraps a nullable platform editor; every mutator returns this so calls can chain, and when
     * the editor is null they stage nothing.
     */
    inner class Editor @SuppressLint("CommitPrefEdits") constructor(val editor: SharedPreferences.Editor?) {

        /**
         * The stored type follows the runtime value, not T: set("n", 5) stores an Int while
         * set("n", 5L) stores a Long, and a Double throws before anything is staged.
         */
        fun <T> set(key: String, value: T?): Editor {
            when (value) {
                // Storing null stages a removal, so later reads give null or the fallback.
                null -> remove(key)
                is String -> editor?.putString(key, value)
                is Boolean -> editor?.putBoolean(key, value)
                is Float -> editor?.putFloat(key, value)
                is Int -> editor?.putInt(key, value)
                is Long -> editor?.putLong(key, value)
                else -> throw RuntimeException("Value type not supported: ${key} => ${value.javaClass}")
            }
            return this
        }

        fun remove(key: String): Editor {
            editor?.remove(key)
            return this
        }

        fun clear(): Editor {
            editor?.clear()
            return this
        }

        /**
         * Reports false when there is no platform editor; otherwise the result of the helper's
         * strategy.
         */
        fun persist(): Boolean {
            return this@PreferencesHelper.persist(this)
        }
    }

    // ====================================================================
    // Implementation
    // ====================================================================

    /**
     * Get [SharedPreferences] object.
     */
    private fun getPrefs(): SharedPreferences? {
        // Nothing is cached here, so each read and each edit asks the factory again.
        return factory.getSharedPreferences(name)
    }

    /**
     * Make a edit transaction.
     */
    @SuppressLint("CommitPrefEdits")
    fun edit(): Editor {
        // Each call starts a fresh editor; changes staged on one are not visible through another
        // until persisted.
        return Editor(getPrefs()?.edit())
    }

    private fun persist(editor: Editor): Boolean {
        // A null platform editor means there is no preferences file, so nothing is written and
        // false is reported.
        val editor = editor.editor ?: return false
        return try {
            when (persistStrategy) {
                PersistStrategy.COMMIT -> {
                    // commit() blocks until the write finishes and reports failure as false, which
                    // is logged and returned.
                    val commit = editor.commit()
                    if (!commit) {
                        Log.e(LOG_TAG, "Failed to commit shared preferences")
                    }
                    commit
                }
                PersistStrategy.APPLY -> {
                    // apply() queues the write without a result, so APPLY reports true unless the
                    // call throws.
                    editor.apply()
                    true
                }
            }
        } catch (e: Exception) {
            // Any exception is logged and turned into false instead of reaching the caller.
            Log.e(LOG_TAG, "Failed to persist shared preferences", e)
            false
        }
    }

    /**
     * Clear all values.
     */
    fun clear(): Boolean {
        // Clear and persist happen in one transaction.
        return edit().clear().persist()
    }

    /**
     * Get a value.
     */
    inline fun <reified T : Any> get(key: String): T? {
        // The reified T lets a caller write get<Int>("k"), which passes Int::class and matches the
        // Int branch below.
        return get(key, T::class)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T: Any> get(key: String, kClass: KClass<T>): T? {
        val prefs = getPrefs() ?: return null
        // Checking presence first is why a missing key yields null instead of the 0, 0L or false
        // defaults used below.
        if (!prefs.contains(key)) return null
        return try {
            when (kClass) {
                Boolean::class -> prefs.getBoolean(key, false)
                Float::class -> prefs.getFloat(key, 0f)
                Int::class -> prefs.getInt(key, 0)
                Long::class -> prefs.getLong(key, 0L)
                // The null default is turned into an exception, so this branch yields only
                // non-null strings.
                String::class -> prefs.getString(key, null) ?: throw NullPointerException()
                else -> throw RuntimeException("Value type not supported: ${key} => ${kClass}")
            } as T
        } catch (e: ClassCastException) {
            // A stored value of another type, such as an Int read as String, makes the platform
            // getter throw ClassCastException, which is reported as absent.
            null
        }
    }

    /**
     * Get a value.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T: Any> get(key: String, fallback: T): T {
        // No such shared preference. Returns the fallback.
        val prefs = getPrefs() ?: return fallback
        // Get value.
        var result: T = fallback
        try {
            // The branch follows the fallback's runtime class: get("n", 0) reads an Int and
            // get("n", 0L) reads a Long, and a missing key yields the fallback from the getter
            // itself.
            when (fallback::class) {
                Boolean::class -> result = prefs.getBoolean(key, fallback as Boolean) as T
                Float::class -> result = prefs.getFloat(key, fallback as Float) as T
                Int::class -> result = prefs.getInt(key, fallback as Int) as T
                Long::class -> result = prefs.getLong(key, fallback as Long) as T
                String::class -> result = (prefs.getString(key, fallback as String) ?: throw NullPointerException()) as T
                else -> throw RuntimeException("Value type not supported: ${key} => ${fallback::class}")
            }
        } catch (e: ClassCastException) {
            // Reset the preference using the fallback value.
            set(key, fallback)
        }
        // If the getter threw, result is still the fallback: a key holding "abc" read with
        // fallback 3 returns 3 and is now stored as 3.
        return result
    }

    /**
     * Remove a value for a specific key.
     */
    fun remove(key: String): Boolean {
        // Returns the persist result, unlike set, which discards it.
        return edit().remove(key).persist()
    }

    /**
     * Set a value for a specific key.
     */
    fun <T> set(key: String, value: T?) {
        // The persist result is not returned, so a failed write is visible only in the log.
        edit().set(key, value).persist()
    }

    companion object {
        val LOG_TAG = PreferencesHelper::class.java.simpleName
    }
}
