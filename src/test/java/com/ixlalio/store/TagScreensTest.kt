/*
 * Robolectric tests of EditMarkAct, the tag screen, working on the shared Database's tags and
 * marker-tag relations and on Preference values. open() takes the intent that
 * EditMarkAct.Companion.start builds from a plain host activity and launches the screen with it.
 * rows() lays out its RecyclerView by hand so that its rows exist as TextViews to tap. The tests
 * check which tags are loaded and preselected, how a tap toggles them, and what Save writes to the
 * relations and to last_marked_host, last_selected_ids and priority_ids. They also check that the
 * add-tag screen refuses a blank name.
 */
package com.ixlalio.store

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bookmark.app.db.Database
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity
import com.ixlalio.flutterbookmarkplugin.entity.MarkerTagRelation
import com.ixlalio.flutterbookmarkplugin.entity.TagEntity
import com.ixlalio.flutterbookmarkplugin.ui.edit.EditMarkAct
import com.ixlalio.flutterbookmarkplugin.utils.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TagScreensTest {
    private val db get() = Database.getInstance()

    /**
     * Returns the new row id. In a fresh database, names inserted in the order a, b, c get ids 1,
     * 2, 3, which tagsAreSavedForAMarker relies on.
     */
    private fun tag(name: String) = db.tagDao().insert(TagEntity(name = name, addTime = System.currentTimeMillis()))

    /** Opens the tag screen as the reader's menu does. */
    private fun open(markerId: Long, url: String, isCreate: Boolean): EditMarkAct {
        val intent = started { EditMarkAct.Companion.start(it, markerId, url, isCreate, null) }
        return Robolectric.buildActivity(EditMarkAct::class.java, intent).setup().get()
    }

    private fun rows(act: EditMarkAct): List<TextView> {
        val list = act.findViewById<RecyclerView>(com.ixlalio.store.R.id.recyclerView)
        // A RecyclerView has no children until it is measured and laid out. With no real window
        // the test does both, giving a 1000 by 2000 area that is large enough for every row.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // Each child is cast to TextView, so this fails if a row's root view is anything else.
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    @Test
    fun tagsAreSavedForAMarker() {
        val marker = db.markerDao().insert(MarkerEntity(addTime = 1, url = "https://news.example/a"))
        listOf("a", "b", "c").forEach(::tag)
        // Tag id 2 is b, so the screen opens with b alone selected.
        db.markerTagRelationDao().insert(MarkerTagRelation(markerId = marker, tagId = 2))
        val act = open(marker, "https://news.example/a", false)
        // Tags are loaded after setup, so the test waits for all three.
        waitUntil { act.tags.size == 3 }
        assertEquals(setOf("b"), act.selectedNames)
        // Tap a to select it and b to unselect it, then save.
        rows(act).first { it.text == "a" }.performClick()
        rows(act).first { it.text == "b" }.performClick()
        act.findViewById<TextView>(com.ixlalio.store.R.id.texSave).performClick()
        waitUntil { act.isFinishing }
        assertEquals(listOf("a"), db.markerTagRelationDao().findTags(marker).map { it.name })
        // The host is stored without scheme or path. Both last_selected_ids and priority_ids hold
        // tag names, here just a.
        assertEquals(listOf("news.example", "a", "a"), listOf("last_marked_host", "last_selected_ids", "priority_ids").map { Preference(it, "").get() })
    }

    @Test
    fun aTagIsAddedAndABlankNameRefused() {
        // Marker id 1 with no tags in the database, so the list is empty and texEmpty is shown.
        val act = open(1, "https://news.example/a", false)
        waitUntil { act.tags.isEmpty() && act.findViewById<TextView>(com.ixlalio.store.R.id.texEmpty).visibility == android.view.View.VISIBLE }
        act.findViewById<TextView>(com.ixlalio.store.R.id.texAddTag).performClick()
        // texAddTag starts the add screen for a result; its class is read from the intent, not
        // named in the test.
        val request = shadowOf(act).nextStartedActivityForResult
        // The unchecked cast is needed because Class.forName returns Class<*>.
        val add = Robolectric.buildActivity(Class.forName(request.intent.component!!.className) as Class<Activity>, request.intent).setup().get()
        val edit = add.findViewById<EditText>(com.ixlalio.store.R.id.edit)
        val finish = add.findViewById<TextView>(com.ixlalio.store.R.id.texFinish)
        edit.setText("   ")
        finish.performClick()
        // A name made only of spaces counts as blank: a toast is shown and the add screen stays
        // open.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("输入内容不能为空"))
        assertFalse(add.isFinishing)

        edit.setText("读书")
        finish.performClick()
        waitUntil { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        // The new tag comes back as a Parcelable under the TagEntity key, and the add screen has
        // already stored it.
        val created = shadowOf(add).resultIntent.getParcelableExtra<TagEntity>("TagEntity")!!
        assertEquals(listOf("读书"), db.tagDao().getAll().map { it.name })
        // The result is handed to the tag screen by hand, since the two activities were built
        // separately.
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("TagEntity", created))
        waitUntil { act.tags.size == 1 }
        // A tag added from this screen comes back already selected.
        assertEquals(setOf("读书"), act.selectedNames)
    }

    @Test
    fun priorityNamesComeFirst() {
        listOf("a", "b", "c", "d").forEach(::tag)
        // priority_ids holds comma-separated names. These come first in the listed order (c before
        // a), and the rest follow in their stored order.
        Preference("priority_ids", "").set("c,a")
        val act = open(1, "https://news.example/a", false)
        waitUntil { act.tags.size == 4 }
        assertEquals(listOf("c", "a", "b", "d"), act.tags.map { it.name })
    }

    @Test
    fun aNewMarkerFromTheLastHostGetsTheLastTags() {
        Preference("last_marked_host", "").set("news.example")
        Preference("last_selected_ids", "").set("a,b")
        // A new marker whose url is on last_marked_host gets the names in last_selected_ids
        // preselected.
        assertEquals(setOf("a", "b"), open(0, "https://news.example/other", true).selectedNames)
        // A new marker on another host gets no preselection.
        assertTrue(open(0, "https://elsewhere.example/", true).selectedNames.isEmpty())
        // An existing marker gets its own tags, not the last ones.
        assertTrue(open(5, "https://news.example/other", false).selectedNames.isEmpty())
    }
}
