/*
 * Receives the selected text for the "划线" item and reports it to the mark listener as a new,
 * non-note selection with no mark id; nothing happens when no listener is set.
 */
package com.ixlalio.flutterbookmarkplugin.widget;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

 final class UnderlineActionHandler extends Lambda implements Function1 {
    public void handleUnderline( String content) {
        R3WebView.MarkListener listener = menuItemListener.getWebView().getListener();
        if (listener != null) {
            listener.onSelectionAction(false, content, null);
        }
    }

    @Override
    public Object invoke(Object it) {
        handleUnderline((String) it);
        return Unit.INSTANCE;
    }

    final MenuItemClickListener getMenuItemListener() {
        return menuItemListener;
    }


    UnderlineActionHandler( MenuItemClickListener menuItemListener) {
        // Arity 1 matches the Function1 contract; invoke casts its single argument to String.
        super(1);
        this.menuItemListener = menuItemListener;
    }

    private final MenuItemClickListener menuItemListener;

}
