/*
 * Reads a build-time setting from resources for Java callers.
 */
package com.ixlalio.flutterbookmarkplugin.config

import com.bookmark.app.base.appContext
import com.ixlalio.store.R

/**
 * Each call reads the resource again; nothing is cached.
 */
object AppSettings {
    /** The distribution channel, the channel integer resource: 0 is the app's own. */
    @JvmStatic
    fun channel(): Int = appContext.resources.getInteger(R.integer.channel)
}
