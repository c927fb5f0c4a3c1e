/*
 * Shows a small sheet for saving a shared link as a bookmark. On creation and on every later
 * non-null intent, handleIntent takes the first web URL from the shared text, shows it with a
 * placeholder title and icon, and asks the view model to prefetch page details. Observers bound in
 * onCreate fill in the prefetched title, link and cover as they arrive. Tapping the action text
 * saves the link with the latest prefetched title, and the save result either closes the screen or
 * restores the save label. Views are found through a per-activity id cache, and the view model is
 * created lazily on first use.
 */
package com.ixlalio.flutterbookmarkplugin.ui.clip;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.ixlalio.flutterbookmarkplugin.R;
import com.ixlalio.flutterbookmarkplugin.common.ToastStyles;
import com.ixlalio.flutterbookmarkplugin.ui.BaseActivity;
import com.ixlalio.flutterbookmarkplugin.ui.base.BaseMarkerViewModel;
import com.ixlalio.flutterbookmarkplugin.utils.DrawableUtils;
import com.ixlalio.flutterbookmarkplugin.utils.Preference;
import com.ixlalio.flutterbookmarkplugin.utils.ToastKt;

import java.util.HashMap;
import java.util.regex.Matcher;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.text.StringsKt;

import message.Marker;

public final class ClipCollectAct extends BaseActivity {
    /**
     * Created on the first lookup; maps view ids to the views already found in the content layout.
     */
    public HashMap<Integer, View> viewCache;
    /**
     * The URL taken from the last handled intent, read by the save click listener; null until
     * handleIntent has run.
     */
    public CharSequence link;
    /**
     * NONE mode does no locking, so the view model must only be first read from one thread, here
     * the main thread.
     */
    public final Lazy viewModelLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new ClipCollectViewModelInitializer(this, null, null));

    // Looks up views by id once and caches them.
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        if (view != null) {
            return view;
        }
        // On a miss it falls back to the view tree search and stores the result, so later lookups
        // of the same id skip the search.
        View findViewById = findViewById(id);
        this.viewCache.put(id, findViewById);
        return findViewById;
    }

    /**
     * The first call runs ClipCollectViewModelInitializer, which resolves the view model through
     * Koin; later calls return the same instance.
     */
    public final ClipCollectViewModel getViewModel() {
        Lazy lazy = this.viewModelLazy;
        return (ClipCollectViewModel) lazy.getValue();
    }

    /**
     * Returns the first web URL in the text, or the whole text when nothing matches. A missing text
     * counts as empty.
     */
    public final String extractUrl(CharSequence charSequence) {
        if (charSequence == null) {
            return "";
        }
        // WEB_URL can match a URL inside a sentence, so shared text with words around a link
        // yields only the link part.
        Matcher matcher = Patterns.WEB_URL.matcher(charSequence);
        if (matcher.find()) {
            String group = matcher.group();
            return group;
        }
        // With no match the whole text is kept, so the user still sees and can save exactly what
        // was shared.
        return String.valueOf(charSequence);
    }

    public final void bindObservers() {
        getViewModel().getSaveResult().observe(this, new Observer<Long>() {
            @Override
            public final void onChanged(Long result) {
                // Every value other than -2, null included, counts as success: a preference is set
                // to 2, a toast confirms the save and the screen closes.
                if (result == null || result.longValue() != -2) {
                    new Preference<>("url_open_time", 0).set(2);
                    ToastKt.showToast(ClipCollectAct.this, "已保存到收藏", ToastStyles.normal(), Toast.LENGTH_LONG);
                    ClipCollectAct.this.finish();
                    return;
                }
                // On -2 the label goes back from the saving text to the save text, so the user can
                // tap again.
                ToastKt.showToastRes(ClipCollectAct.this, R.string.net_error, ToastStyles.normal(), Toast.LENGTH_SHORT);
                TextView textView = (TextView) ClipCollectAct.this.findCachedViewById(R.id.texAction);
                textView.setText(ClipCollectAct.this.getString(R.string.save));
            }
        });
        getViewModel().getPrefetchResult().observe(this, new Observer<Marker.MarkerPrefetchResponse>() {
            @Override
            public final void onChanged(Marker.MarkerPrefetchResponse markerPrefetchResponse) {
                // A null response only replaces the loading title; the link text and placeholder
                // icon set by handleIntent stay.
                if (markerPrefetchResponse == null) {
                    TextView textView = (TextView) ClipCollectAct.this.findCachedViewById(R.id.texLinkTitle);
                    textView.setText(ClipCollectAct.this.getString(R.string.no_link_title));
                    return;
                }
                TextView textView2 = (TextView) ClipCollectAct.this.findCachedViewById(R.id.texLinkTitle);
                // The response's title and link replace the extracted URL shown while loading.
                textView2.setText(markerPrefetchResponse.getTitle());
                TextView textView3 = (TextView) ClipCollectAct.this.findCachedViewById(R.id.texLink);
                textView3.setText(markerPrefetchResponse.getLink());
                String cover = markerPrefetchResponse.getCover();
                // An empty cover keeps the placeholder icon set in handleIntent.
                if (cover.length() > 0) {
                    if (cover.contains("base64,")) {
                        // Inline data URI: the image bytes follow the first comma.
                        byte[] bytes = Base64.decode((String) StringsKt.split(cover, new String[]{","}, false, 0).get(1), 0);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        Glide.with(ClipCollectAct.this).load(bitmap).apply(RequestOptions.bitmapTransform(new RoundedCorners(2))).into((ImageView) ClipCollectAct.this.findCachedViewById(R.id.imgLinkIcon));
                    } else {
                        // Any other cover string is handed to Glide to load; both branches apply
                        // the same 2-pixel rounded corners into the same icon view.
                        Glide.with(ClipCollectAct.this).load(markerPrefetchResponse.getCover()).apply(RequestOptions.bitmapTransform(new RoundedCorners(2))).into((ImageView) ClipCollectAct.this.findCachedViewById(R.id.imgLinkIcon));
                    }
                }
            }
        });
        findCachedViewById(R.id.texAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Before any intent has been handled the link is null and the tap does nothing.
                CharSequence link = ClipCollectAct.this.link;
                if (link != null) {
                    String url = link.toString();
                    if (url != null) {
                        ClipCollectViewModel viewModel = ClipCollectAct.this.getViewModel();
                        Marker.MarkerPrefetchResponse markerPrefetchResponse = (Marker.MarkerPrefetchResponse) ClipCollectAct.this.getViewModel().getPrefetchResult().getValue();
                        // The title is the latest prefetch result, or null if none has arrived;
                        // the third argument stays null.
                        viewModel.saveMarker(url, markerPrefetchResponse != null ? markerPrefetchResponse.getTitle() : null, null);
                        // The label shows the saving text until the save observer either closes
                        // the screen or restores the label.
                        TextView textView = (TextView) ClipCollectAct.this.findCachedViewById(R.id.texAction);
                        textView.setText(ClipCollectAct.this.getString(R.string.saveing));
                    }
                }
            }
        });
    }

    public final void handleIntent(Intent intent) {
        // A missing EXTRA_TEXT becomes an empty string, so link is never null after this line.
        this.link = extractUrl(intent.getCharSequenceExtra("android.intent.extra.TEXT"));
        TextView textView = (TextView) findCachedViewById(R.id.texLink);
        textView.setText(this.link);
        TextView textView2 = (TextView) findCachedViewById(R.id.texLinkTitle);
        textView2.setText(getString(R.string.get_title));
        ((ImageView) findCachedViewById(R.id.imgLinkIcon)).setImageResource(R.drawable.ic_list_links);
        // Every handled intent starts a new prefetch, so a later share replaces the title and
        // cover of the earlier one.
        getViewModel().prefetch(String.valueOf(this.link));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_clip_collect);
        // Tapping the root layout closes the screen without saving.
        findCachedViewById(R.id.layoutRoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ClipCollectAct.this.finish();
            }
        });
        ConstraintLayout constraintLayout = (ConstraintLayout) findCachedViewById(R.id.layoutInfo);
        constraintLayout.setBackground(DrawableUtils.Companion.createRoundDrawable(12.0f, R.color._color_F3F3F3, null, null));
        // Observers and the click listener are set up before the first intent is handled and its
        // prefetch starts.
        bindObservers();
        Intent intent = getIntent();
        handleIntent(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            handleIntent(intent);
        }
    }

    @Override
    public void onPause() {
        // Passing 0 for both animations turns off the transition when the screen goes to the
        // background.
        overridePendingTransition(0, 0);
        super.onPause();
    }
}
