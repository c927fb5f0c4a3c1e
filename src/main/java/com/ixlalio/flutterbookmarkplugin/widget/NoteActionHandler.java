/*
 * Receives the selected text for the "写笔记" item and asks the mark listener to open a note. When
 * the menu belongs to an existing mark, that mark's id and stored content replace the selection
 * text; otherwise the id is null and the fresh selection is used.
 */
package com.ixlalio.flutterbookmarkplugin.widget;

import android.view.ActionMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NoteActionHandler extends Lambda implements Function1 {
    public void handleNote( String content) {
        ActionMode.Callback callback = this.menuItemListener.callback;
        // Example: a menu opened on mark 42 with content "abc" reports (true, "abc", 42), whatever
        // text the page returned.
        Long mid = callback instanceof R3WebView.SelectionActionCallback ? ((R3WebView.SelectionActionCallback) callback).getMid() : null;
        if (callback instanceof R3WebView.SelectionActionCallback) {
            content = ((R3WebView.SelectionActionCallback) callback).getContent();
        }

        R3WebView.MarkListener listener = this.menuItemListener.getWebView().getListener();
        // Without a listener the note request is dropped.
        if (listener != null) {
            listener.onSelectionAction(true, content, mid);
        }
    }

    @Override
    public Object invoke(Object it) {
        handleNote((String) it);
        return Unit.INSTANCE;
    }

    final MenuItemClickListener getMenuItemListener() {
        return this.menuItemListener;
    }


     NoteActionHandler( MenuItemClickListener menuItemListener) {
        // Arity 1 matches the Function1 contract.
        super(1);
        this.menuItemListener = menuItemListener;
    }

    private final MenuItemClickListener menuItemListener;
}
