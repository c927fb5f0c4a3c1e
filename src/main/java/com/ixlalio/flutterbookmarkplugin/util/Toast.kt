/*
 * Thin wrappers that show a toast in the normal style. toastRes and show load a string resource
 * first, and a duration of 0 means a short toast.
 */
package com.ixlalio.flutterbookmarkplugin.util

import android.content.Context
import com.ixlalio.flutterbookmarkplugin.common.ToastStyles
import com.ixlalio.flutterbookmarkplugin.utils.showToast
import com.ixlalio.flutterbookmarkplugin.utils.showToastRes

fun toast(context: Context, msg: CharSequence, duration: Int = 0) = context.showToast(msg, ToastStyles.normal(), duration)

fun toastRes(context: Context, resId: Int, duration: Int = 0) = context.showToastRes(resId, ToastStyles.normal(), duration)

fun Context.show(resId: Int, duration: Int = 0) = showToastRes(resId, ToastStyles.normal(), duration)
