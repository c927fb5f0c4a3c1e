package com.ixlalio.flutterbookmarkplugin.widget;

import android.webkit.ValueCallback;

 final class EmptyValueCallback<T> implements ValueCallback<String> {

    static final EmptyValueCallback instance;

    @Override
    public final void onReceiveValue( String value) {

    }


    static {
        EmptyValueCallback ins = new EmptyValueCallback();
        instance = ins;
    }
}
