/*
 * Shows the full text of its launching intent's "content" extra on one screen and closes when the
 * finish button is tapped, without an exit animation.
 */
package com.ixlalio.flutterbookmarkplugin.ui.note;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.bookmark.core.R;
import com.ixlalio.flutterbookmarkplugin.ui.BaseActivity;

import java.util.HashMap;

public final class NoteContentAct extends BaseActivity {
    /**
     * Maps Integer view ids to views; null until the first lookup, and a missing view is cached as
     * null.
     */
    public HashMap viewCache;

    // Looks up a view by id and caches it for later calls.
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so that every call to finish, including the finish button's,
        // closes this screen with no exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.act_note_content);
        TextView textView = (TextView) findCachedView(R.id.texContent);
        // A missing extra gives null, which the TextView shows as empty text.
        textView.setText(getIntent().getStringExtra("content"));
        ((TextView) findCachedView(R.id.texFinish)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NoteContentAct.this.finish();
            }
        });
    }
}
