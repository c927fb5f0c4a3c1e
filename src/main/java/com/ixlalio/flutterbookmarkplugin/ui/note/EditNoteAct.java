/*
 * Lets the user edit the text passed in the launching intent's "note" extra, next to a collapsed
 * preview of its "content" extra. Save trims the text, writes it back as the "note" extra of that
 * same intent and returns the intent with RESULT_OK. Cancel and back both go through
 * exitWithConfirm, which may show a dialog before leaving. Tapping the preview opens
 * NoteContentAct with the same intent, so its extras carry over.
 */
package com.ixlalio.flutterbookmarkplugin.ui.note;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.bookmark.core.R;
import com.ixlalio.flutterbookmarkplugin.ui.BaseActivity;
import app.bookmark.core.ui.dialog.ExitConfirmDialog;
import app.bookmark.core.widget.CollapsedTextHelper;

import kotlin.text.StringsKt;

import java.util.HashMap;

public final class EditNoteAct extends BaseActivity {
    /**
     * Read only by exitWithConfirm; when true, leaving finishes at once whatever the editor holds.
     */
    public boolean modified;
    /**
     * Maps Integer view ids to views; created on the first lookup.
     */
    public HashMap viewCache;

    // Looks up a view by id and caches it for later calls.
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        // A missing view is stored as null, so that id is searched again on every call.
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    public final void exitWithConfirm() {
        EditText edit = (EditText) findCachedView(R.id.edit);
        // Finishes without a dialog when the editor is empty or modified is set; for example, text
        // "abc" with modified false shows the dialog instead.
        if (edit.getText().length() <= 0 || this.modified) {
            finish();
        } else {
            new ExitConfirmDialog(this).show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onBackPressed() {
        exitWithConfirm();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.act_edit_note);
        ((TextView) findCachedView(R.id.texSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EditText edit = (EditText) EditNoteAct.this.findCachedView(R.id.edit);
                Editable text = edit.getText();
                // Leading and trailing whitespace is dropped, so "  hi " comes back as "hi".
                String note = StringsKt.trim((CharSequence) text).toString();
                EditNoteAct.this.getIntent().putExtra("note", note);
                // The launching intent itself carries the result, so its other extras also go back
                // to the caller.
                EditNoteAct.this.setResult(RESULT_OK, EditNoteAct.this.getIntent());
                EditNoteAct.this.finish();
            }
        });
        ((TextView) findCachedView(R.id.texCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EditNoteAct.this.exitWithConfirm();
            }
        });
        ((EditText) findCachedView(R.id.edit)).setText(getIntent().getStringExtra("note"));
        ((EditText) findCachedView(R.id.edit)).requestFocus();
        CollapsedTextHelper textHelper = new CollapsedTextHelper((TextView) findCachedView(R.id.texContent));
        String stringExtra = getIntent().getStringExtra("content");
        // A missing extra is treated as empty content.
        if (stringExtra == null) {
            stringExtra = "";
        }
        textHelper.setContent(stringExtra);
        textHelper.setSuffix("...查看全部");
        CharSequence suffix = textHelper.getSuffix();
        if (suffix != null) {
            // colour the suffix text after the leading "..."
            textHelper.setSpanColor(3, suffix.length(), R.color._color_8382C3);
        }
        textHelper.render(false);
        ((TextView) findCachedView(R.id.texContent)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EditNoteAct editNoteAct = EditNoteAct.this;
                // setClass changes this activity's own intent and returns it, so NoteContentAct
                // gets the same "content" extra; that changed intent is also the one returned on a
                // later save.
                editNoteAct.startActivity(editNoteAct.getIntent().setClass(EditNoteAct.this, NoteContentAct.class));
            }
        });
    }
}
