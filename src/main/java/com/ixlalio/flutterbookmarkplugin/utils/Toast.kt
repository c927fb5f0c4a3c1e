/*
 * Shows plain toasts through the application context. The style only changes the text when it
 * equals the warning style, which adds a warning-sign prefix, and the resource variant resolves
 * its string first.
 */
package com.ixlalio.flutterbookmarkplugin.utils

import android.content.Context
import android.widget.Toast
import com.ixlalio.flutterbookmarkplugin.common.ToastStyles

/** Shows msg in a toast; duration is Toast.LENGTH_SHORT (0) or LENGTH_LONG (1). */
fun Context.showToast(msg: CharSequence, style: Int = ToastStyles.normal(), duration: Int = Toast.LENGTH_SHORT) {
    val text = if (style == ToastStyles.warning()) "⚠ $msg" else msg
    Toast.makeText(applicationContext, text, duration).show()
}

fun Context.showToast(style: Int, msg: CharSequence) = showToast(msg, style)

fun Context.showToastRes(resId: Int, style: Int = ToastStyles.normal(), duration: Int = Toast.LENGTH_SHORT) =
    showToast(getString(resId), style, duration)
