/*
 * Checks PreferencesHelper against a real preferences file. Typed values round-trip, and setting
 * null or removing clears a key. Reading a value as a different type gives null, while the
 * fallback form overwrites it. The apply strategy writes to the same file. A factory that returns
 * null makes every read fall back and every write report false.
 */
package com.minevel.common.prefs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesHelperTest {

    private val factory = PreferencesFactory.fromContext(RuntimeEnvironment.getApplication())

    @Test
    fun typedValuesRoundTripAndRemoveAndClear() {
        val prefs = PreferencesHelper("test", factory)
        prefs.set("string", "text")
        prefs.set("boolean", true)
        prefs.set("float", 1.5f)
        prefs.set("int", 7)
        prefs.set("long", 8L)

        assertEquals("text", prefs.get<String>("string"))
        assertEquals(true, prefs.get<Boolean>("boolean"))
        assertEquals(1.5f, prefs.get<Float>("float"))
        assertEquals(7, prefs.get<Int>("int"))
        assertEquals(8L, prefs.get<Long>("long"))
        assertNull(prefs.get<String>("missing"))

        assertTrue(prefs.remove("string"))
        assertNull(prefs.get<String>("string"))
        prefs.set("int", null)
        assertNull(prefs.get<Int>("int"))
        assertTrue(prefs.clear())
        assertNull(prefs.get<Long>("long"))
    }

    @Test
    fun getWithFallbackResetsMismatchedValue() {
        val prefs = PreferencesHelper("test", factory)
        assertEquals(3, prefs.get("count", 3))

        prefs.set("count", 5)
        // An int stored under "count" and read as String gives null instead of throwing.
        assertNull(prefs.get<String>("count"))
        assertEquals("x", prefs.get("count", "x"))
        // The fallback call stored "x", so the plain read now finds it.
        assertEquals("x", prefs.get<String>("count"))
    }

    @Test
    fun applyPersistsToTheSamePreferences() {
        PreferencesHelper("test", factory, PreferencesHelper.PersistStrategy.APPLY).set("key", "applied")
        assertEquals("applied", PreferencesHelper("test", factory).get<String>("key"))
    }

    @Test
    fun noPreferencesGivesNullFallbackAndFalse() {
        // With a factory that returns null there is no storage behind the helper.
        val prefs = PreferencesHelper("test", { null })
        prefs.set("key", "value")
        assertNull(prefs.get<String>("key"))
        assertEquals("fallback", prefs.get("key", "fallback"))
        assertFalse(prefs.remove("key"))
        assertFalse(prefs.edit().set("key", 1).persist())
    }
}
