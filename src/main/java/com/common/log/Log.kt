/*
 * Two String extensions that write to Logcat through android.util.Log.
 */
package com.common.log

import android.util.Log

/** Logs an exception under this string as its tag. */
fun String.catch(e: Throwable) {
    Log.e(this, e.message, e)
}

/** Logs this string. */
fun String.printAllMessageDetail() {
    // Debug level under the fixed tag bookmark.
    Log.d("bookmark", this)
}
