/*
 * Robolectric tests of the store's reader, StoreDetailAct. They cover whether the reader opens in
 * text or original mode, marks and notes sent from the page, scroll saving, the menu's rename and
 * delete, and the parameters added to store links. marker inserts a marker that has a small HTML
 * body and is parsed, unless told otherwise. opened starts the reader the way MainActivity does
 * and builds it from the recorded intent, then waits until the view model holds the marker and the
 * web view has loaded either a url or data. shownText decodes the Base64 data the web view last
 * loaded.
 */
package com.ixlalio.store

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.bookmark.app.db.Database
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity
import com.ixlalio.flutterbookmarkplugin.entity.MarkerTagRelation
import com.ixlalio.flutterbookmarkplugin.entity.NoteEntity
import com.ixlalio.flutterbookmarkplugin.ui.detail.DetailAct
import com.ixlalio.flutterbookmarkplugin.ui.note.NotePopAct
import com.ixlalio.flutterbookmarkplugin.utils.Preference
import com.ixlalio.flutterbookmarkplugin.widget.R3WebView
import com.ixlalio.store.ui.detail.StoreDetailAct
import com.ixlalio.store.ui.detail.StoreRenameAct
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    private val db get() = Database.getInstance()

    private fun marker(url: String = "https://news.example/a", parsed: Boolean = true) = db.markerDao().insert(
        MarkerEntity(addTime = 1, url = url, title = "Title", html = if (parsed) "<p>Body text</p>" else null, isParsed = parsed, siteName = "News")
    )

    /** Opens the store's reader as the main screen does. */
    private fun open(id: Long, showMode: Int): StoreDetailAct = opened(id, showMode).get()

    private fun opened(id: Long, showMode: Int): ActivityController<StoreDetailAct> {
        val intent = started { StoreDetailAct.Companion().start(it, id, 0, showMode) }
        return Robolectric.buildActivity(StoreDetailAct::class.java, intent).setup().also { controller ->
            val act = controller.get()
            waitUntil { act.mViewModel.marker().value != null && (shadowOf(web(act)).lastLoadedUrl != null || shadowOf(web(act)).lastLoadData != null) }
        }
    }

    private fun web(act: Activity) = act.findViewById<R3WebView>(R.id.webView)
    private fun shownText(act: Activity) = shadowOf(web(act)).lastLoadData?.let { String(Base64.decode(it.data, 0)) }

    @Test
    fun aParsedMarkerOpensInTextModeSwitchesToTheOriginalAndIsFavoured() {
        val id = marker()
        // A showMode of -1 follows the webMode preference, which is set to 1 before the reader
        // opens. That gives text mode: the body and a title heading are loaded as data, and no url
        // is loaded.
        val act = open(id, -1.also { Preference("webMode", 0).set(1) })
        assertTrue(shownText(act)!!.contains("<p>Body text</p>") && shownText(act)!!.contains("<h1 id=\"title\">Title</h1>"))
        assertNull(shadowOf(web(act)).lastLoadedUrl)

        // The original switch loads the marker's url, stores webMode 0 and shows the model_source
        // toast.
        act.findViewById<ImageView>(R.id.ivMarkOriginal).performClick()
        assertEquals("https://news.example/a", shadowOf(web(act)).lastLoadedUrl)
        // The default here is 1, so reading 0 shows that 0 was stored.
        assertEquals(0, Preference("webMode", 1).get())
        assertEquals(act.getString(R.string.model_source), ShadowToast.getTextOfLatestToast())

        // Collect sets isFavor to 1 and swaps the icon for the favorited drawable.
        act.findViewById<ImageView>(R.id.ivCollect).performClick()
        waitUntil { db.markerDao().findById(id)!!.isFavor == 1 }
        waitUntil { shadowOf(act.findViewById<ImageView>(R.id.ivCollect).drawable).createdFromResId == R.drawable.ic_list_bookmark_favorited }

        // The page being ready marks the unread marker read.
        web(act).scrollListener.onPageReady()
        waitUntil { db.markerDao().findById(id)!!.state == MarkerEntity.STATE_READ }
    }

    @Test
    fun pageMessagesStoreAndDeleteHighlightsAndNotes() {
        val id = marker()
        val act = open(id, 1)
        // Outside original mode, a mark with the page mid 5 is stored under mid 51. It is stored
        // as non-original, with remoteId -1, its range and content, and an empty note.
        web(act).postMessage("""{"action":"mark","type":"mark","mid":5,"mark":"range-5","content":"Body"}""")
        waitUntil { db.noteDao().find(id, 51) != null }
        assertEquals(NoteEntity(db.noteDao().find(id, 51)!!.id, id, 51, -1, "range-5", "Body", "", db.noteDao().find(id, 51)!!.addTime, false), db.noteDao().find(id, 51))

        // Tapping the highlight's note opens it; the popup's update changes the row.
        web(act).postMessage("""{"action":"click_note","mid":5,"content":"Body","left":1,"top":2,"right":3,"bottom":4}""")
        waitUntil { shadowOf(act).peekNextStartedActivityForResult() != null }
        val pop = shadowOf(act).nextStartedActivityForResult
        // The note popup opens with request code 2 and the stored mid 51.
        assertEquals(listOf<Any?>(NotePopAct::class.java.name, 2, 51L), listOf(pop.intent.component!!.className, pop.requestCode, pop.intent.getLongExtra("mid", 0)))
        // Action 2 with a note updates the row. Action 1, used further down, deletes it.
        shadowOf(act).receiveResult(pop.intent, Activity.RESULT_OK, pop.intent.putExtra("action", 2).putExtra("note", "my note"))
        waitUntil { db.noteDao().find(id, 51)!!.noteContent == "my note" }

        // marks() gives the page this mode's notes with the page's ids.
        act.mViewModel.loadMarks()
        waitUntil { act.mViewModel.marks().value?.contains("my note") == true }
        val mark = JSONArray(act.mViewModel.marks().value).getJSONObject(0)
        assertEquals(listOf<Any>(5, "range-5", "Body", "my note"), listOf(mark.getInt("mid"), mark.getString("range"), mark.getString("content"), mark.getString("note")))
        // The only note is stored as non-original, so original mode has none and marks becomes an
        // empty JSON array.
        act.mViewModel.setOriginalMode(id, true)
        waitUntil { act.mViewModel.marks().value == "[]" }

        // Delete removes the row and tells the page to clear the mark by its page mid 5, not by
        // 51.
        shadowOf(act).receiveResult(pop.intent, Activity.RESULT_OK, pop.intent.putExtra("action", 1))
        waitUntil { db.noteDao().find(id, 51) == null }
        assertTrue(shadowOf(web(act)).lastEvaluatedJavascript.contains("bridge.mark.clear(\"5\")"))

        // Neither a deleted mark's note nor one written for an existing mark goes to the next new mark.
        web(act).postMessage("""{"action":"mark","type":"mark","mid":6,"mark":"range-6","content":"Body"}""")
        waitUntil { db.noteDao().find(id, 61) != null }
        assertEquals("", db.noteDao().find(id, 61)!!.noteContent)
        // Editing the note of the existing mark 6 updates only that mark's row.
        act.onSelectionAction(true, "Body", 6)
        val editor = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(editor.intent, Activity.RESULT_OK, editor.intent.putExtra("note", "edited"))
        waitUntil { db.noteDao().find(id, 61)!!.noteContent == "edited" }
        // The next new mark, 7, still gets an empty note.
        web(act).postMessage("""{"action":"mark","type":"mark","mid":7,"mark":"range-7","content":"text"}""")
        waitUntil { db.noteDao().find(id, 71) != null }
        assertEquals("", db.noteDao().find(id, 71)!!.noteContent)
    }

    @Test
    fun theReaderSavesWhereItWasScrolledAndRestoresIt() {
        val id = marker()
        val reader = opened(id, 1)
        // The page is scrolled 420 px and the reader is taken through pause, stop and destroy,
        // which saves scrollY on the marker.
        web(reader.get()).scrollTo(0, 420)
        reader.pause().stop().destroy()
        waitUntil { db.markerDao().findById(id)!!.scrollY == 420 }
        // Opened again, the reader keeps the saved position to restore once the page has loaded.
        val again = open(id, 1)
        waitUntil { web(again).scrollY == 420 }
    }

    /**
     * Opens the menu dialog and clicks the row at item, where 0 renames and 2 deletes.
     * performItemClick needs a row view, so one is built from the adapter, and idling runs the
     * work the click posts.
     */
    private fun menu(act: StoreDetailAct, item: Int) {
        act.findViewById<ImageView>(R.id.ivMenu).performClick()
        act.supportFragmentManager.executePendingTransactions()
        val list = ((act.supportFragmentManager.fragments.last() as DialogFragment).dialog as AlertDialog).listView
        list.performItemClick(list.adapter.getView(item, null, list), item, item.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theMenuRenamesAndDeletes() {
        val id = marker()
        db.noteDao().insert(NoteEntity(markId = id, mid = 51, isOriginal = false))
        db.markerTagRelationDao().insert(MarkerTagRelation(markerId = id, tagId = 1))
        val act = open(id, 1)
        menu(act, 0)
        val intent = shadowOf(act).nextStartedActivity
        // The rename screen receives the marker id and its current title.
        assertEquals(listOf<Any?>(StoreRenameAct::class.java.name, id, "Title"), listOf(intent.component!!.className, intent.getLongExtra("markerId", 0), intent.getStringExtra("name")))
        val rename = Robolectric.buildActivity(StoreRenameAct::class.java, intent).setup().get()
        // A name made only of spaces is refused with a toast, and the screen stays open.
        rename.findViewById<EditText>(R.id.edit).setText("  ")
        rename.findViewById<TextView>(R.id.texFinish).performClick()
        assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast())
        assertFalse(rename.isFinishing)
        rename.findViewById<EditText>(R.id.edit).setText("Mine")
        rename.findViewById<TextView>(R.id.texFinish).performClick()
        waitUntil { rename.isFinishing }
        assertEquals("Mine", db.markerDao().findById(id)!!.userTitle)
        // Back in the reader, the new title is sent to the page through setTitle.
        assertEquals("setTitle(\"Mine\");", shadowOf(web(act)).lastEvaluatedJavascript)

        // Delete removes the marker together with its notes and tag relations, and closes the
        // reader.
        menu(act, 2)
        waitUntil { act.isFinishing }
        assertNull(db.markerDao().findById(id))
        assertTrue(db.noteDao().findByMarker(id, false).isEmpty() && db.markerTagRelationDao().findTags(id).isEmpty())
    }

    @Test
    fun storeLinksGetTheChannelParameters() {
        // On the first host, a trailing slash is dropped and _channel=1&_from=0 is appended,
        // joined with & after an existing query. The other host's path is left as it is.
        val loaded = listOf("https://app.bookmark.example/store/item/", "https://app.bookmark.example/store?x=1", "https://news.example/store/")
            .map { shadowOf(web(open(marker(it), 0))).lastLoadedUrl }
        assertEquals(listOf("https://app.bookmark.example/store/item?_channel=1&_from=0",
            "https://app.bookmark.example/store?x=1&_channel=1&_from=0", "https://news.example/store/"), loaded)
    }

    @Test
    fun theModeFollowsShowModeThenThePreference() {
        // showMode 0 forces the original even with webMode 1, and -1 follows webMode 1 into text
        // mode.
        Preference("webMode", 0).set(1)
        assertNull(shadowOf(web(open(marker(), 0))).lastLoadData)
        assertNull(shadowOf(web(open(marker(), -1))).lastLoadedUrl)
        // Text mode needs a parsed marker: an unparsed one shows the original, its switch dimmed.
        val unparsed = open(marker(parsed = false), 1)
        assertEquals("https://news.example/a", shadowOf(web(unparsed)).lastLoadedUrl)
        assertEquals(51, unparsed.findViewById<ImageView>(R.id.ivMarkOriginal).imageAlpha)
        Preference("webMode", 0).set(0)
        // With webMode 0, a showMode of -1 opens the original.
        assertNull(shadowOf(web(open(marker(), -1))).lastLoadData)
    }
}
