/*
 * Hosts a reading page in a WebView and layers a mark script on top of it. After each page
 * finishes, the script is read from the cache or the app assets and injected. Its completion sets
 * finishLoaded, replays stored marks and the scroll position, and signals onPageReady. Native code
 * drives the page through evaluateJavascript calls on the bridge object, while the page calls back
 * through postMessage on the jsToNativeLine interface, whose work is posted to the main thread.
 * Text selections and mark taps open an action mode whose menu configureActionMode rebuilds, with
 * clicks handled by MenuItemClickListener.
 */
package com.ixlalio.flutterbookmarkplugin.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlalio.flutterbookmarkplugin.config.AppSettings;
import com.ixlalio.flutterbookmarkplugin.utils.Preference;

import kotlin.Unit;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public final class R3WebView extends WebView {

    /**
     * Callbacks raised by this view and the menu handlers; mid is the mark id sent by the page
     * script.
     */
    public interface MarkListener {
        void onTextCopied(@NotNull String text);
        void onMarkClicked(long mid, @NotNull String mark, @NotNull String content, boolean isNote);

        void onSelectionAction(boolean isNote, @NotNull String content, @Nullable Long mid);

        void onMarkRemoved(long mid);

        void onNoteRequested(long mid, @NotNull String content);
    }

    /**
     * onScrollChanged2 gets every scroll change; onPageReady fires each time script injection
     * completes, after stored marks are decoded.
     */
    public interface ScrollListener {
        void onScrollChanged2(int scrollX, int scrollY);
        void onPageReady();
    }




    /**
     * True only from the moment script injection completes until the next loadUrl or loadData.
     * While it is false, setMarks, setScrollMid and setPendingScrollY only store their values.
     */
    public boolean finishLoaded;
    /**
     * The last value given to setMarks; it is never cleared, so it is decoded again after every
     * page load.
     */
    public String pendingMarks;
    public MarkListener listener;
    @NotNull
    public final Handler mainHandler;
    /**
     * Rectangle of the last tapped mark in view pixels; setSelectionRect sets it, and the floating
     * menu is placed by it.
     */
    public Rect selectionRect;
    /**
     * Content of the last clicked mark or note, used by copy when the selection text is empty.
     */
    public String lastSelectedText;
    public ScrollListener scrollListener;
    public ActionMode actionMode;
    /**
     * Mark id to scroll to after load; any value above zero takes priority over scrollY.
     */
    public long pendingScrollMid;
    /**
     * Vertical offset to restore after load when no mark id is pending.
     */
    public int scrollY;
    /**
     * In this class it is only stored and returned, by setValue and getValue.
     */
    public boolean value;

    public R3WebView(Context context,  AttributeSet attrs) {
        super(context, attrs);

        // The settings below enable the script bridge, fit the page to the view width with zoom
        // off, serve cached resources before the network, and allow file access while denying file
        // URLs universal access.
        this.clearCache(false);
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(  WebView webView,   String url,   Bitmap bitmap) {

                super.onPageStarted(webView, url, bitmap);
                Log.d("DevSample", "开始加载");

            }

            @Override
            public void onPageFinished( WebView webView, @Nullable final String url) {
                super.onPageFinished(webView, url);
                // Injection runs on the main thread 500 ms after the page finishes loading.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            // A scriptVersion above zero together with an existing cached mark.js
                            // selects the cached copy; otherwise rangy/mark.js is read from the
                            // assets.
                            int scriptVersion = new Preference<>("scriptVersion", 0).get();
                            File cachedScript = new File(context != null ? context.getCacheDir() : null, "mark.js");
                            InputStream stream;
                            // A downloaded script in the cache replaces the bundled one
                            if (scriptVersion > 0 && cachedScript.exists()) {
                                stream = new FileInputStream(cachedScript);
                            } else {
                                AssetManager assets = context != null ? context.getAssets() : null;
                                stream = assets != null ? assets.open("rangy/mark.js") : null;
                            }
                            String script;
                            if (stream != null) {
                                // try-with-resources closes the reader, and with it the stream,
                                // after the whole script has been read as UTF-8.
                                try (InputStreamReader reader = new InputStreamReader(stream, Charsets.UTF_8)) {
                                    script = TextStreamsKt.readText(reader);
                                }
                            } else {
                                script = null;
                            }

                            // The trailing semicolon ends the script statement. Its result value
                            // is ignored and serves only as the signal that evaluation has
                            // finished.
                            evaluateJavascript(script + ";", new ValueCallback<String>() {
                                @Override
                                public final void onReceiveValue(@Nullable String value) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // finishLoaded is set before the replay and before
                                            // onPageReady, so a setMarks or setScrollMid call made
                                            // from onPageReady acts immediately.
                                            finishLoaded = true;
                                            String marks = R3WebView.this.pendingMarks;
                                            if (marks != null) {
                                                decodeMarks(marks);
                                            }

                                            ScrollListener listener = R3WebView.this.scrollListener;
                                            if (listener != null) {
                                                listener.onPageReady();
                                            }

                                            // A pending mark id wins over a plain offset. With
                                            // pendingScrollMid 42 and scrollY 800, only
                                            // bridge.mark.scrollByMid(42) runs; with neither above
                                            // zero, nothing scrolls.
                                            if (pendingScrollMid > 0L) {
                                                scrollToMid(pendingScrollMid);
                                            } else if (scrollY > 0) {
                                                scrollTo(0, scrollY);
                                            }

                                        }
                                    });
                                }
                            });
                        } catch (Throwable error) {
                            // Any exception, including a checked IOException from reading the
                            // script, leaves run unchanged.
                            throw rethrow(error);
                        }

                    }

                    // Rethrows checked exceptions without wrapping them
                    @SuppressWarnings("unchecked")
                    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        // The cast is erased at runtime, so the original throwable itself is
                        // thrown; the RuntimeException return type only lets the caller write
                        // throw.
                        throw (T) thrown;
                    }
                }, 500L);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.d("sslError", String.valueOf(error));
                // Logs the error, then defers to the default handling.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.d("R3WebView", "shouldOverrideUrlLoading "+url);
                // http and https links load again in this view through the overridden loadUrl,
                // which clears highlights and resets finishLoaded. Any other scheme is dropped,
                // and returning true keeps WebView from handling the link itself.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        // Exposes this object to the page as jsToNativeLine; only the JavascriptInterface methods
        // (postMessage, progressionDidChange, setSelectionRect) can be called from script.
        this.addJavascriptInterface(this, "jsToNativeLine");
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public final MarkListener getListener() {
        return listener;
    }

    public final Handler getMainHandler() {
        return mainHandler;
    }



    /**
     * Passes the flag to the script as a literal, for example bridge.mark.operator(true); the
     * result is discarded.
     */
    public final void updateOperator(boolean isHighlight) {

        this.evaluateJavascript("bridge.mark.operator(" + isHighlight + ");", EmptyValueCallback.instance);

    }

    public final void removeAllHighlights() {
        this.evaluateJavascript("bridge.mark.removeAllHighlights();", HighlightsClearedCallback.instance);
    }

    /**
     * Highlights are cleared on the outgoing page first. finishLoaded is reset after the load
     * starts, so marks and scroll requests wait for the next injection.
     */
    @Override
    public void loadData(@Nullable String value,  String mimeType,  String encoding) {
        removeAllHighlights();
        super.loadData(value, mimeType, encoding);
        finishLoaded = false;
    }

    @Override
    public void loadUrl(@Nullable String url) {
        // Same sequence as loadData; shouldOverrideUrlLoading also reaches this method.
        removeAllHighlights();
        super.loadUrl(url);
        finishLoaded = false;
    }

    public final void clearSelection() {
        this.evaluateJavascript("bridge.clearSelection();", null);
    }

    /**
     * Deletes a mark in the page with its id passed as a quoted string, for example
     * bridge.mark.clear("42"), then tells the listener and closes the menu.
     */
    public final void removeMark(long mid) {
        this.evaluateJavascript("bridge.mark.clear(\"" + mid + "\");", null);
        MarkListener listener = this.listener;
        if (listener != null) {
            listener.onMarkRemoved(mid);
        }
        this.finishActionMode();
    }

    /**
     * Asynchronous: the callback runs later, and only when the page returns a non-empty, non-null
     * selection.
     */
    public final void requestSelectionText(Function1<? super String, Unit> callback) {
        this.evaluateJavascript("bridge.getSelectionText();", new SelectionTextCallback(callback));
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        ScrollListener listener = this.scrollListener;
        if (listener != null) {
            // Only the new offsets are forwarded; the old ones are dropped.
            listener.onScrollChanged2(l, t);
        }
    }

    /**
     * Applies the marks now when the script is ready, and always stores them for replay after the
     * next load. A null value is decoded as an empty string now but leaves nothing to replay.
     */
    public final void setMarks( String value) {
        if (finishLoaded) {
            decodeMarks(value != null ? value : "");
        }
        pendingMarks = value;
    }

    @JavascriptInterface
    public final void postMessage( String value) throws JSONException {
        Log.v("JavascriptBridge", "postMessage is:\n " + value);
        JSONObject json = new JSONObject(value);
        String action = json.optString("action");
        // optString returns an empty string, not null, for a missing action, which falls to
        // default and is ignored.
        if (action != null) {
            switch (action) {
                case "click_mark":
                case "click_note":
                    Log.d("R3WebView", "jsToNativeLine click," + json);
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Page coordinates are scaled to pixels; a missing coordinate reads as
                            // NaN, which casts to 0.
                            setSelectionRect(
                                    json.optDouble("left"),
                                    json.optDouble("top"),
                                    json.optDouble("right"),
                                    json.optDouble("bottom"));

                            Rect rect = R3WebView.this.selectionRect;
                            if (rect != null) {
                                long mid = json.optLong("mid");
                                String content = json.optString("content");
                                // A note tap only asks the listener to open the note; a mark tap
                                // replaces any open menu with a new one.
                                if (action.equals("click_note")) {
                                    MarkListener listener = R3WebView.this.getListener();
                                    if (listener != null) {
                                        listener.onNoteRequested(mid, content);
                                    }
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    finishActionMode();
                                    // On API 23 and above, the menu floats at the mark's
                                    // rectangle, and its SelectionActionCallback makes
                                    // configureActionMode offer removal of this mark.
                                    startActionMode(new SelectionActionCallback(rect, mid, content), ActionMode.TYPE_FLOATING);
                                } else {
                                    finishActionMode();
                                    // Older platforms get a plain action mode with no callback, so
                                    // its menu offers underlining instead of removal.
                                    startActionMode(null);
                                }
                            }

                            // Stored for both click kinds, so copying from this menu can fall back
                            // to the mark's content.
                            lastSelectedText = json.optString("content");
                        }
                    });
                    return;
                case "operator":
                case "mark":
                case "note":
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            MarkListener listener = R3WebView.this.getListener();
                            if (listener != null) {
                                long mid = json.optLong("mid");
                                String mark = json.optString("mark");
                                String content = json.optString("content");
                                // isNote is true only when the type field is exactly "note".
                                boolean isNote = json.optString("type").equals("note");
                                listener.onMarkClicked(mid, mark, content, isNote);

                            }

                        }
                    });
                    return;
                case "tap":
                    Log.d("R3WebView", "jsToNativeLine tap");
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // A tap elsewhere in the page closes the menu.
                            R3WebView.this.finishActionMode();
                        }
                    });
                    return;
                default:
            }
        }

    }

    @JavascriptInterface
    public final void progressionDidChange( String value) {
    }

    public final void queryOperatorExist(boolean isHighlight, long mid) {
        // The result is not read back; for example, this sends
        // bridge.mark.operatorExist(false,42);.
        this.evaluateJavascript("bridge.mark.operatorExist(" + isHighlight + "," + mid + ");", null);

    }

    public final void clearSelectionLater() {
        // Zero delay still defers finishActionMode until the main thread's current work completes.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                R3WebView.this.finishActionMode();
            }
        }, 0L);
    }

    public final void finishActionMode() {
        // Repeated calls do nothing once actionMode is null.
        ActionMode mode = this.actionMode;
        if (mode != null) {
            mode.finish();
        }

        this.actionMode = null;
    }

    public final void setFinishLoaded(boolean finishLoaded) {
        this.finishLoaded = finishLoaded;
    }

    public final void setListener(@Nullable MarkListener listener) {
        this.listener = listener;
    }

    public final void setOnScrollListener( ScrollListener listener) {
        this.scrollListener = listener;
    }

    @JavascriptInterface
    public final void setSelectionRect(double left, double top, double right, double bottom) {
        float scale = this.getResources().getDisplayMetrics().density;
        this.selectionRect = new Rect((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));
    }

    public final void setTitle( String title) {
        // JSONObject.quote makes the title a valid string literal, escaping quotes and
        // backslashes; for example, a"b becomes "a\"b".
        this.evaluateJavascript("setTitle(" + JSONObject.quote(title) + ");", null);
    }

    @Nullable
    @Override
    public ActionMode startActionMode(@Nullable ActionMode.Callback cb) {
        // Both overloads send the new mode through configureActionMode, so text selections started
        // by WebView itself also get the custom menu.
        ActionMode mode = super.startActionMode(cb);
        configureActionMode(cb, mode);
        return mode;
    }

    @Nullable
    @Override
    public ActionMode startActionMode(@Nullable ActionMode.Callback callback, int type) {
        ActionMode actionMode = super.startActionMode(callback, type);
        return configureActionMode(callback, actionMode);

    }

    @Nullable
    public final ActionMode configureActionMode( ActionMode.Callback callback,  ActionMode mode) {
        if (mode != null) {
            Menu menu = mode.getMenu();
            this.actionMode = mode;
            menu.clear();
            String title = callback instanceof SelectionActionCallback ? "删除划线" : "划线";
            menu.add(title);
            menu.add("复制");
            if (AppSettings.channel() == 0) {
                menu.add("写笔记");
            }

            int i = 0;
            for (int size = menu.size(); i < size; ++i) {
                MenuItem item = menu.getItem(i);
                item.setOnMenuItemClickListener(new MenuItemClickListener(this, callback));
            }
        }


        // Stored even when null, so a failed start leaves no stale mode for finishActionMode.
        this.actionMode = mode;

        return mode;
    }

    public final void scrollToMid(long mid) {
        // Sends the id as a number literal, for example bridge.mark.scrollByMid(42);.
        this.evaluateJavascript("bridge.mark.scrollByMid(" + mid + ");", null);
    }

    public final void setScrollMid(long mid) {
        // Kept after scrolling too, so every later page load scrolls to the same mark.
        this.pendingScrollMid = mid;
        if (this.finishLoaded) {
            this.scrollToMid(mid);
        }
    }

    public final void setPendingScrollY(int y) {
        // Kept after scrolling, and used after load only when no pending mark id is above zero.
        this.scrollY = y;
        if (this.finishLoaded) {
            this.scrollTo(0, y);
        }
    }

    public final void decodeMarks( String marks) {
        Log.d("R3WebView", "mark is " + marks);
        // The marks string is quoted as a literal, so any characters reach the script intact.
        this.evaluateJavascript("bridge.mark.decode(" + JSONObject.quote(marks) + ");", null);
    }

    public final boolean getValue() {
        return value;
    }

    public final void setValue(boolean value) {
        this.value = value;
    }

    /**
     * Action mode callback for a tapped mark. It carries the mark's view rectangle, id and
     * content, lets the mode be created while configureActionMode fills the menu, and positions
     * the floating toolbar through onGetContentRect.
     */
    public final class SelectionActionCallback extends ActionMode.Callback2 {
        public final Rect rect;
        public final long mid;
        public final String content;

        public final long getMid() {
            return this.mid;
        }

        public final String getContent() {
            return this.content;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            Log.v("R3WebView", "-> onDestroyActionMode");

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu needs no refresh.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Items have their own click listeners, so clicks are not handled here.
            return false;
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {

            Log.v("R3WebView", "-> onGetContentRect");
            // Copies the mark's rectangle into outRect, which decides where the floating toolbar
            // appears.
            outRect.set(this.rect);

        }

        public SelectionActionCallback( Rect rect, long mid, String content) {
            this.rect = rect;
            this.mid = mid;
            this.content = content;
        }
    }
}
