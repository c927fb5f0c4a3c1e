/*
 * Makes the utils package's Preference usable under this package's name.
 */
package com.ixlalio.flutterbookmarkplugin.util

typealias Preference<T> = com.ixlalio.flutterbookmarkplugin.utils.Preference<T>
