/*
 * Reads and writes one typed entry of the private "bookmark" shared-preferences file, choosing the
 * typed getter or putter from the value's runtime type.
 */
package com.ixlalio.flutterbookmarkplugin.utils

import android.content.Context
import com.bookmark.app.base.appContext

/** A value kept in the app's shared preferences under key; get() gives default until one is set. */
class Preference<T>(private val key: String, private val default: T) {
    private val prefs get() = appContext.getSharedPreferences("bookmark", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    fun get(): T = with(prefs) {
        // The type is taken from default, not from what is stored, so Preference("webMode", 0)
        // always reads an Int. Any type other than these four, and a null default, is read as a
        // String.
        when (default) {
            is Int -> getInt(key, default)
            is Long -> getLong(key, default)
            is Boolean -> getBoolean(key, default)
            is Float -> getFloat(key, default)
            else -> getString(key, default as String?)
        } as T
    }

    fun set(value: T) = with(prefs.edit()) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        when (value) {
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            is Float -> putFloat(key, value)
            else -> putString(key, value as String?)
        }.apply()
    }
}
