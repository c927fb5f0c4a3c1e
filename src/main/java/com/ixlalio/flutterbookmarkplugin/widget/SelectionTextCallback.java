/*
 * Adapts a script result to a Kotlin callback, forwarding the selection only when the page
 * returned a non-empty, non-null value.
 */
package com.ixlalio.flutterbookmarkplugin.widget;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;

 final class SelectionTextCallback implements ValueCallback<String> {

    private final Function1 callback;

    @Override
    public final void onReceiveValue(String value) {
        // A JavaScript null arrives as the four-character string "null", so it is filtered out
        // like an empty result and the callback is never called.
        if (value != null && value.length() > 0 && !value.equals("null")) {
            // Strip the quotes of the JSON string returned by the script
            String text = value.substring(1, value.length() - 1);
            // Escapes inside the text stay as they are; for example, a\nb keeps its backslash pair
            // for CopyTextRunnable to convert.
            this.callback.invoke(text);
        }
    }


    public SelectionTextCallback(Function1 callback) {
        this.callback = callback;
    }
}
