/*
 * Builds filled rounded rectangles in code. Every dp size is converted to pixels through
 * ScreenUtils, and colour resources are resolved against the app context.
 */
package com.ixlalio.flutterbookmarkplugin.utils

import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import com.bookmark.app.base.appContext
import com.ixlalio.flutterbookmarkplugin.util.screen.ScreenUtils

class DrawableUtils {
    companion object {
        /** A rectangle of colour colorRes with the corner radii (dp) top-left, top-right, bottom-right, bottom-left. */
        fun createCornerDrawable(colorRes: Int, topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float) =
            GradientDrawable().apply {
                setColor(ContextCompat.getColor(appContext, colorRes))
                // GradientDrawable takes an x and a y radius for each corner, clockwise from
                // top-left, so each dp value appears twice. For example, 8 dp at density 2 gives
                // 16 px for both radii of that corner.
                cornerRadii = floatArrayOf(topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft)
                    .map { ScreenUtils.dp(it) }.toFloatArray()
            }

        /** A rectangle of colour colorRes with corners of radius (dp), and a stroke where its width (dp) and colour are given. */
        fun createRoundDrawable(radius: Float, colorRes: Int, strokeWidth: Float?, strokeColorRes: Int?) =
            GradientDrawable().apply {
                setColor(ContextCompat.getColor(appContext, colorRes))
                cornerRadius = ScreenUtils.dp(radius)
                // A stroke is added only when both its width and its colour are given. Its pixel
                // width is truncated, so 0.5 dp at density 1.5 gives 0.75 px, which becomes 0.
                if (strokeWidth != null && strokeColorRes != null) {
                    setStroke(ScreenUtils.dp(strokeWidth).toInt(), ContextCompat.getColor(appContext, strokeColorRes))
                }
            }
    }
}
