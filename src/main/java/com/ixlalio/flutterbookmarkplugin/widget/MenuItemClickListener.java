/*
 * Dispatches clicks on the custom selection menu by item title. Copy, underline and note first
 * request the current selection text from the page asynchronously and hand it to the matching
 * handler. Removing an underline acts at once on the mark carried by the SelectionActionCallback
 * that opened the menu.
 */
package com.ixlalio.flutterbookmarkplugin.widget;

import android.view.ActionMode;
import android.view.MenuItem;

import kotlin.jvm.functions.Function1;

final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick( MenuItem it) {
        CharSequence title = it.getTitle();
        Function1 handler;
        if ("复制".equals(title)) {
            handler = new CopyActionHandler(this);
            webView.requestSelectionText(handler);
        } else if ("划线".equals(title)) {
            handler = new UnderlineActionHandler(this);
            webView.requestSelectionText(handler);
        } else if ("写笔记".equals(title)) {
            handler = new NoteActionHandler(this);
            webView.requestSelectionText(handler);
        } else if ("删除划线".equals(title) && this.callback instanceof R3WebView.SelectionActionCallback) {
            webView.removeMark(((R3WebView.SelectionActionCallback) this.callback).getMid());
        }

        // Every click is reported as consumed, including titles that match no branch.
        return true;
    }

    final R3WebView getWebView() {
        return this.webView;
    }

    MenuItemClickListener( R3WebView webView,  ActionMode.Callback callback) {

        this.webView = webView;
        this.callback = callback;
    }

    /**
     * The callback the action mode was started with; handlers check whether it is a
     * SelectionActionCallback to find an existing mark.
     */
    final ActionMode.Callback callback;
    final R3WebView webView;


}
