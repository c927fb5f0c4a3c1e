/*
 * Performs the copy on the main thread: it picks the text, turns escaped newlines into real ones,
 * hands the result to the mark listener, then clears the page selection and closes the floating
 * menu.
 */
package com.ixlalio.flutterbookmarkplugin.widget;

import android.util.Log;

import kotlin.text.StringsKt;

 final class CopyTextRunnable implements Runnable {
    private final CopyActionHandler copyHandler;
    private final String text;

    @Override
    public void run() {
        R3WebView webView = this.copyHandler.getMenuItemListener().getWebView();

        // An empty argument falls back to the content of the last clicked mark; for example, text
        // "" with lastSelectedText "abc" copies "abc".
        String trueText = this.text.length() > 0 ? this.text : webView.lastSelectedText;
        // The selection arrives with its JSON escapes intact, so each literal backslash-n pair
        // becomes a real newline.
        String content = trueText != null ? StringsKt.replace(trueText, "\\n", "\n", false) : null;
        Log.d("R3WebView", content==null ? "" : content);
        // When both sources are null, the listener still gets an empty string.
        String copiedContent = content != null ? content : "";
        R3WebView.MarkListener listener =  webView.getListener();
        if (listener != null) {
            listener.onTextCopied(copiedContent);
        }

        webView.clearSelection();
        webView.finishActionMode();

    }





    CopyTextRunnable( CopyActionHandler copyHandler, String text) {

        this.copyHandler = copyHandler;
        this.text = text;
    }
}
