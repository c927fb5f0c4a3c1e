/*
 * Detail screen built on the plugin's DetailAct. The companion's start method builds the launch
 * intent with the marker id, mid and show mode as extras. The screen replaces the marker menu with
 * a MarkerMenuDialog that takes its mid and show mode from the view model.
 */
package com.ixlalio.store.ui.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity;
import com.ixlalio.flutterbookmarkplugin.ui.detail.DetailAct;
import com.ixlalio.flutterbookmarkplugin.ui.detail.MarkerMenuDialog;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.HashMap;

public final class StoreDetailAct extends DetailAct {
    public static final StoreDetailAct.Companion Companion = new StoreDetailAct.Companion(null);
    public HashMap<Integer, View> viewCache;

    // Caches views looked up by id.
    public View findCachedViewById(int id) {
        // The cache map is created lazily on the first lookup.
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = this.viewCache.get(id);
        // A missing view is stored as null, and get then returns null again, so a missing id is
        // looked up anew on every call.
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void showMarkerMenu(MarkerEntity markItem) {
        MarkerMenuDialog dialog = new MarkerMenuDialog(markItem, this.getMViewModel().getMid(), this.getMViewModel().getShowMode());
        dialog.show(this.getSupportFragmentManager(), null);
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * The DefaultConstructorMarker argument is ignored; the static Companion field uses this
         * constructor with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void start(Context context, long markerId, long mid, int showMode) {
            Intent intent = new Intent(context, StoreDetailAct.class);
            // The marker id and mid are put as long extras and the show mode as an int extra, so
            // readers must use matching types.
            intent.putExtra("marker_id", markerId);
            intent.putExtra("mid", mid);
            intent.putExtra("show_mode", showMode);
            context.startActivity(intent);
        }
    }
}
