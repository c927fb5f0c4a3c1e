/*
 * Shared, stateless result callback used by removeAllHighlights; it ignores the returned value and
 * only logs that the clearing script has finished.
 */
package com.ixlalio.flutterbookmarkplugin.widget;

import android.webkit.ValueCallback;

import android.util.Log;

 final class HighlightsClearedCallback implements ValueCallback<String> {

    static final HighlightsClearedCallback instance;

    @Override
    public final void onReceiveValue( String value) {
        Log.d("R3WebView", "removeAllHighlights " );
    }


    static {
        instance = new HighlightsClearedCallback();
    }
}
