package com.ixlalio.flutterbookmarkplugin.widget;

import android.view.ActionMode;
import android.view.MenuItem;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick( MenuItem it) {
        CharSequence title = it.getTitle();
        Function1 handler;
        if (Intrinsics.areEqual(title, "复制")) {
            handler = (Function1) (new CopyActionHandler(this));
            webView.requestSelectionText(handler);
        } else if (Intrinsics.areEqual(title, "划线")) {
            handler = (Function1) (new UnderlineActionHandler(this));
            webView.requestSelectionText(handler);
        } else if (Intrinsics.areEqual(title, "写笔记")) {
            handler = (Function1) (new NoteActionHandler(this));
            webView.requestSelectionText(handler);
        } else if (Intrinsics.areEqual(title, "删除划线") && this.callback instanceof R3WebView.SelectionActionCallback) {
            webView.removeMark(((R3WebView.SelectionActionCallback) this.callback).getMid());
        }

        return true;
    }

    final R3WebView getWebView() {
        return this.webView;
    }

    MenuItemClickListener( R3WebView webView,  ActionMode.Callback callback) {

        this.webView = webView;
        this.callback = callback;
    }

    final ActionMode.Callback callback;
    final R3WebView webView;


}
