package com.ixlalio.flutterbookmarkplugin.widget;

import android.webkit.ValueCallback;

import g.c.a.e_2;

 final class HighlightsClearedCallback<T> implements ValueCallback<String> {

    static final HighlightsClearedCallback instance;

    @Override
    public final void onReceiveValue( String value) {
        e_2.b("removeAllHighlights " );
    }


    static {
        HighlightsClearedCallback ins = new HighlightsClearedCallback();
        instance = ins;
    }
}
