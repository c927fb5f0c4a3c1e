/*
 * Exposes appContext to Java callers as AppContext.get().
 */
package com.ixlalio.flutterbookmarkplugin.app

import android.content.Context
import com.bookmark.app.base.appContext

object AppContext {
    /**
     * Throws if appContext has not been set yet.
     */
    @JvmStatic
    fun get(): Context = appContext
}
