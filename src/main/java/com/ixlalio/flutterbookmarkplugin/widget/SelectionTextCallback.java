package com.ixlalio.flutterbookmarkplugin.widget;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

 final class SelectionTextCallback<T> implements ValueCallback<String> {

    private final Function1 callback;

    @Override
    public final void onReceiveValue(String value) {
        if (value != null && value.length() > 0 && !Intrinsics.areEqual(value, "null")) {
            // Strip the quotes of the JSON string returned by the script
            String text = value.substring(1, value.length() - 1);
            this.callback.invoke(text);
        }
    }


    public SelectionTextCallback(Function1 callback) {
        this.callback = callback;
    }
}
