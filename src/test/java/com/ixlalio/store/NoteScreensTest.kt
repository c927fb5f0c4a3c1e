/*
 * Robolectric tests of the note screens: the popup for a tapped note, the note editor with its
 * leave confirmation, the full marked-text screen, and CollapsedTextHelper's shortened text. pop
 * calls NotePopAct.start from a blank host activity and builds the popup from the intent the host
 * recorded, so the popup gets exactly the extras that start sets. Each screen's answer is read
 * from the shadow's result code and result intent.
 */
package com.ixlalio.store

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.bookmark.core.widget.CollapsedTextHelper
import com.bookmark.app.base.appContext
import com.ixlalio.flutterbookmarkplugin.ui.note.EditNoteAct
import com.ixlalio.flutterbookmarkplugin.ui.note.NoteContentAct
import com.ixlalio.flutterbookmarkplugin.ui.note.NotePopAct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NoteScreensTest {
    private fun pop(): NotePopAct {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        NotePopAct.start(host, "my note", "the marked text", 420, 2)
        return Robolectric.buildActivity(NotePopAct::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()
    }

    private fun click(act: Activity, id: Int) = act.findViewById<TextView>(id).performClick()

    @Test
    fun notePopCopiesDeletesAndEdits() {
        val copy = pop()
        assertEquals("my note", copy.findViewById<TextView>(R.id.texNote).text.toString())
        // Copy puts the note on the clipboard, shows the copyNote toast and closes the popup.
        click(copy, R.id.texCopy)
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("my note", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(appContext.getString(R.string.copyNote), ShadowToast.getTextOfLatestToast())
        assertTrue(copy.isFinishing)

        val delete = pop()
        // Delete answers RESULT_OK with action 1 and the mid 420.
        click(delete, R.id.texDelete)
        assertEquals(Activity.RESULT_OK, shadowOf(delete).resultCode)
        assertEquals(listOf<Any>(1, 420L), shadowOf(delete).resultIntent.let { listOf(it.getIntExtra("action", 0), it.getLongExtra("mid", 0)) })

        val edit = pop()
        // Edit opens EditNoteAct for a result, with the marked text as content. When the editor
        // returns a note, the popup passes it on with action 2 and the mid, and then closes.
        click(edit, R.id.texEdit)
        val editor = shadowOf(edit).nextStartedActivityForResult
        assertEquals(EditNoteAct::class.java.name, editor.intent.component!!.className)
        assertEquals("the marked text", editor.intent.getStringExtra("content"))
        // receiveResult delivers the editor's answer to the popup as if the editor had finished.
        shadowOf(edit).receiveResult(editor.intent, Activity.RESULT_OK, Intent(editor.intent).putExtra("note", "new"))
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals(listOf<Any?>(2, "new", 420L), shadowOf(edit).resultIntent.let { listOf(it.getIntExtra("action", 0), it.getStringExtra("note"), it.getLongExtra("mid", 0)) })
        assertTrue(edit.isFinishing)
    }

    /**
     * Builds the editor with a starting note, the marked text and the mid 421.
     */
    private fun editor(note: String) = Robolectric.buildActivity(EditNoteAct::class.java,
        Intent(appContext, EditNoteAct::class.java).putExtra("note", note).putExtra("content", "the marked text").putExtra("mid", 421L)).setup().get()

    /** Answers the exit dialog with button (AlertDialog.BUTTON_*). */
    private fun answer(act: EditNoteAct, button: Int) {
        // Pending transactions are run first so that the dialog fragment exists. The last fragment
        // is taken to be the exit dialog, and idling the main looper runs the work the click
        // posted.
        act.supportFragmentManager.executePendingTransactions()
        ((act.supportFragmentManager.fragments.last() as DialogFragment).dialog as AlertDialog).getButton(button).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun editorSavesTrimmedAndAsksBeforeLeaving() {
        val save = editor("  hi there \n")
        // Save trims surrounding spaces and newlines, so "  hi there \n" returns as "hi there",
        // with content and mid unchanged.
        click(save, R.id.texSave)
        assertEquals(Activity.RESULT_OK, shadowOf(save).resultCode)
        assertEquals(listOf<Any?>("hi there", "the marked text", 421L),
            shadowOf(save).resultIntent.let { listOf(it.getStringExtra("note"), it.getStringExtra("content"), it.getLongExtra("mid", 0)) })

        val cancel = editor("draft")
        click(cancel, R.id.texCancel)
        // A non-empty draft asks before leaving, both from the cancel button and from back. The
        // negative button keeps the editor open, and the positive button closes it with
        // RESULT_CANCELED.
        answer(cancel, AlertDialog.BUTTON_NEGATIVE)
        assertFalse(cancel.isFinishing)
        cancel.onBackPressed()
        answer(cancel, AlertDialog.BUTTON_POSITIVE)
        assertTrue(cancel.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).resultCode)

        val empty = editor("")
        // An empty note leaves at once, and no dialog fragment is added.
        click(empty, R.id.texCancel)
        assertTrue(empty.isFinishing)
        assertTrue(empty.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun theMarkedTextOpensWhole() {
        val act = editor("n")
        // Tapping the marked text opens NoteContentAct with the whole text, and its finish button
        // closes that screen.
        click(act, R.id.texContent)
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(NoteContentAct::class.java.name, intent.component!!.className)
        val content = Robolectric.buildActivity(NoteContentAct::class.java, intent).setup().get()
        assertEquals("the marked text", content.findViewById<TextView>(R.id.texContent).text.toString())
        click(content, R.id.texFinish)
        assertTrue(content.isFinishing)
    }

    /**
     * The view is laid out at 400 by 300 px with three lines at most, giving the helper a width to
     * measure against. The span range 3..7 counts within the suffix: the test expects the colour
     * over the suffix's last four characters.
     */
    private fun collapsed(content: String): CharSequence {
        val text = TextView(appContext).apply { maxLines = 3 }
        text.layout(0, 0, 400, 300)
        CollapsedTextHelper(text).apply {
            setContent(content)
            setSuffix("...查看全部")
            setSpanColor(3, 7, R.color._color_8382C3)
            render(false)
        }
        return text.text
    }

    /**
     * Native graphics mode is used so that text is really measured and broken into lines.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun collapsedTextIsCutToTheLinesWithTheSuffix() {
        // Short text fits, so it is shown unchanged and has no colour span.
        assertEquals("short", collapsed("short").toString())
        assertNull((collapsed("short") as? Spanned)?.getSpans(0, 5, ForegroundColorSpan::class.java)?.firstOrNull())

        val long = "word ".repeat(200)
        // Long text keeps its start, is cut, and ends with the suffix.
        val cut = collapsed(long) as Spanned
        assertTrue(cut.toString().endsWith("...查看全部"))
        assertTrue(long.startsWith(cut.toString().removeSuffix("...查看全部")))
        assertTrue(cut.length < long.length)
        val span = cut.getSpans(0, cut.length, ForegroundColorSpan::class.java).single()
        assertEquals(listOf(cut.length - 4, cut.length), listOf(cut.getSpanStart(span), cut.getSpanEnd(span)))
        assertEquals(appContext.getColor(R.color._color_8382C3), span.foregroundColor)
        // The cut text with its suffix fills at most the view's three lines.
        val view = TextView(appContext).apply { maxLines = 3; layout(0, 0, 400, 300) }
        // The cut text is laid out again with the view's paint at 400 px to count its lines.
        assertTrue(android.text.StaticLayout.Builder.obtain(cut, 0, cut.length, view.paint, 400).build().lineCount <= 3)
    }
}
