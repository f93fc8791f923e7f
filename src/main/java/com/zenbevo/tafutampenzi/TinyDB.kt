/*
 * Reads give empty text, zero or the caller's default for a missing key. Every write is its own
 * apply(), which updates the in-memory SharedPreferences at once and saves to disk later, so a
 * read right after a put already sees the value.
 */
package com.zenbevo.tafutampenzi

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * The app's small key-value store over SharedPreferences: the signed-in user's data and the payment state.
 */
class TinyDB(context: Context) {

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    fun getInt(key: String): Int = preferences.getInt(key, 0)

    // Doubles are kept as text, SharedPreferences has no double type
    fun getDouble(key: String, defaultValue: Double): Double =
            preferences.getString(key, null)?.toDoubleOrNull() ?: defaultValue

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    /**
     * Stored as its toString text, so getDouble reads it back and getString on the same key sees,
     * for example, "350.0".
     */
    fun putDouble(key: String, value: Double) {
        putString(key, value.toString())
    }

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
