/*
 * Reads the screen width and density from the app context. For example, dp(4f) at density 2.5
 * gives 10f pixels.
 */
package com.ixlalio.flutterbookmarkplugin.util.screen

import com.bookmark.app.base.appContext

object ScreenUtils {
    /** The screen's width in pixels. */
    @JvmStatic
    fun screenWidth(): Int = appContext.resources.displayMetrics.widthPixels

    /** dp in pixels. */
    @JvmStatic
    fun dp(dp: Float): Float = dp * appContext.resources.displayMetrics.density
}
