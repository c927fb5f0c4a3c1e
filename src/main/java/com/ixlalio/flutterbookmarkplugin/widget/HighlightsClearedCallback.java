package com.ixlalio.flutterbookmarkplugin.widget;

import android.webkit.ValueCallback;

import android.util.Log;

 final class HighlightsClearedCallback<T> implements ValueCallback<String> {

    static final HighlightsClearedCallback instance;

    @Override
    public final void onReceiveValue( String value) {
        Log.d("R3WebView", "removeAllHighlights " );
    }


    static {
        HighlightsClearedCallback ins = new HighlightsClearedCallback();
        instance = ins;
    }
}
