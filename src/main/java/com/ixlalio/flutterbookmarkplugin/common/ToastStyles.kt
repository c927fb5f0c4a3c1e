/*
 * Gives Java callers the toast style codes as static methods: normal is 0 and warning is 1.
 */
package com.ixlalio.flutterbookmarkplugin.common

/** The kinds of toast: a warning shows its text after a warning sign. */
object ToastStyles {
    @JvmStatic
    fun normal() = 0

    @JvmStatic
    fun warning() = 1
}
