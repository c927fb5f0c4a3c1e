/*
 * Receives the selected text for the "复制" menu item as a one-argument Kotlin function and defers
 * the copy by posting a CopyTextRunnable on the web view's main-thread handler, which reads the
 * listener back through getMenuItemListener.
 */
package com.ixlalio.flutterbookmarkplugin.widget;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

 final class CopyActionHandler extends Lambda implements Function1 {
    public void handleCopy( String it) {
        menuItemListener.getWebView().getMainHandler().post(new CopyTextRunnable(this, it));
    }

    @Override
    public Object invoke(Object it) {
        handleCopy((String) it);
        return Unit.INSTANCE;
    }

    final MenuItemClickListener getMenuItemListener() {
        return menuItemListener;
    }


    CopyActionHandler(MenuItemClickListener menuItemListener) {
        // Arity 1 matches the Function1 contract; invoke casts its single argument to String.
        super(1);
        this.menuItemListener = menuItemListener;
    }

    private final MenuItemClickListener menuItemListener;

}
