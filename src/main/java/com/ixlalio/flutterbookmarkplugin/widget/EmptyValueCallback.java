/*
 * Shared, stateless result callback that discards whatever a script evaluation returns;
 * updateOperator passes it.
 */
package com.ixlalio.flutterbookmarkplugin.widget;

import android.webkit.ValueCallback;

 final class EmptyValueCallback implements ValueCallback<String> {

    static final EmptyValueCallback instance;

    @Override
    public final void onReceiveValue( String value) {

    }


    static {
        instance = new EmptyValueCallback();
    }
}
