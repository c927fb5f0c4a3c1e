/*
 * Holds the reader screen's state as LiveData and runs every database read and write on the IO
 * dispatcher. loadMarker must come first, since it stores the marker id that change, refreshState,
 * loadMarks, addMark, saveScrollPosition and deleteMarker use. refreshMarker, loadScrollPosition,
 * removeMark, updateNote and editNote take their id as an argument instead. Marks go to the page
 * as a JSON string, with mids converted through NoteEntityKt between the page's form and the
 * stored one. The menu dialog writes deleteEvent and menuEvent directly, so those two are exposed
 * as MutableLiveData.
 */
package com.ixlalio.flutterbookmarkplugin.ui.detail

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bookmark.app.coroutines.scope.createScope
import com.bookmark.app.db.Database
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity
import com.ixlalio.flutterbookmarkplugin.entity.NoteEntity
import com.ixlalio.flutterbookmarkplugin.entity.NoteEntityKt
import com.ixlalio.flutterbookmarkplugin.ui.note.NotePopAct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The reader's state: the marker, its notes (highlights) in the shown mode, and the menu's events. */
class DetailViewModel : ViewModel() {
    /** The "mid" and "show_mode" extras the reader was opened with. */
    var mid = 0L
    var showMode = -1

    /**
     * 0 until loadMarker; reads and writes that use it before then match no marker.
     */
    private var markerId = 0L
    /**
     * Starts in the original mode until setOriginalMode is called; loadMarks reads the notes of
     * this mode.
     */
    private var isOriginal = true
    private val marker = MutableLiveData<MarkerEntity>()
    private val scrollPosition = MutableLiveData<Int>()
    private val marks = MutableLiveData<String>()
    private val tagAdded = MutableLiveData<Boolean>()
    private val finishEvent = MutableLiveData<Boolean>()
    private val deleteEvent = MutableLiveData<Boolean>()
    private val menuEvent = MutableLiveData<Int>()
    /**
     * Fetched on each use, so a database reopened by Database.getInstance is picked up.
     */
    private val db get() = Database.getInstance()

    fun marker(): MutableLiveData<MarkerEntity> = marker
    fun scrollPosition(): LiveData<Int> = scrollPosition

    /** The shown mode's notes as a JSON array of {mid (the page's id), range, content, note}. */
    fun marks(): LiveData<String> = marks

    /** Whether the marker has tags. */
    fun tagAdded(): LiveData<Boolean> = tagAdded

    /** true once the marker is deleted: the reader closes. */
    fun finishEvent(): LiveData<Boolean> = finishEvent

    /** Set to true by the marker menu to delete the marker. */
    fun deleteEvent(): MutableLiveData<Boolean> = deleteEvent

    /** The marker menu's last chosen item. */
    fun menuEvent(): MutableLiveData<Int> = menuEvent

    /**
     * Runs the block on an IO thread tied to this view model, so it is cancelled when the view
     * model is cleared.
     */
    private fun io(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch(Dispatchers.IO, block = block)

    /** Changes the stored marker and shows the change. */
    private fun change(block: (MarkerEntity) -> Unit) = io {
        db.markerDao().findById(markerId)?.let {
            block(it)
            db.markerDao().update(it)
            marker.postValue(it)
        }
    }

    fun loadMarker(markerId: Long) {
        this.markerId = markerId
        refreshMarker(markerId)
    }

    /**
     * Uses the given id and leaves the stored one unchanged.
     */
    fun refreshMarker(markerId: Long) = io { db.markerDao().findById(markerId)?.let { marker.postValue(it) } }

    fun refreshState() = io { tagAdded.postValue(db.markerTagRelationDao().findTags(markerId).isNotEmpty()) }

    fun loadScrollPosition(id: Long) = io { db.markerDao().findById(id)?.let { scrollPosition.postValue(it.scrollY) } }

    /** Called as the reader closes, so the write outlives this view model. */
    fun saveScrollPosition(y: Int) = createScope().launch {
        db.markerDao().findById(markerId)?.let {
            it.scrollY = y
            db.markerDao().update(it)
        }
    }

    /**
     * isFavor 1 becomes 0; 0 or any other value becomes 1.
     */
    fun toggleFavor() = change { it.isFavor = if (it.isFavor == 1) 0 else 1 }

    /** The page is shown: an unread marker becomes read. */
    fun onPageFinished(markerId: Long) {
        // Checks the last posted marker, so nothing changes before the first load has posted; the
        // write then goes through change.
        if (marker.value?.state == MarkerEntity.STATE_UNREAD) change { it.state = MarkerEntity.STATE_READ }
    }

    /** The shown mode: the original page (true) or the text mode; its notes are loaded. */
    fun setOriginalMode(markerId: Long, isOriginal: Boolean) {
        this.isOriginal = isOriginal
        loadMarks()
    }

    fun loadMarks() {
        // Captured before launching, so a mode switch made while this runs does not change which
        // notes it reads.
        val original = isOriginal
        io {
            val array = JSONArray()
            db.noteDao().findByMarker(markerId, original).forEach {
                // The page gets getWebMid of the stored mid; addMark and removeMark go the other
                // way with getRealMid.
                array.put(JSONObject().put("mid", NoteEntityKt.getWebMid(it.mid)).put("range", it.range)
                    .put("content", it.highlightContent).put("note", it.noteContent))
            }
            marks.postValue(array.toString())
        }
    }

    /** Stores the mark that the page made (mid is the page's id) with its note. */
    fun addMark(mid: Long, range: String, highlightContent: String, note: String, isOriginal: Boolean) = io {
        // Uses the stored marker id, not one from the page.
        db.noteDao().insert(NoteEntity(markId = markerId, mid = NoteEntityKt.getRealMid(mid, isOriginal), range = range,
            highlightContent = highlightContent, noteContent = note, addTime = System.currentTimeMillis(), isOriginal = isOriginal))
    }

    fun removeMark(markerId: Long, mid: Long, isOriginal: Boolean) = io {
        // Matches the stored mid that addMark wrote for this page mid and mode.
        db.noteDao().delete(markerId, NoteEntityKt.getRealMid(mid, isOriginal))
    }

    /**
     * mid is used as given, without getRealMid, so it must already be the stored one.
     */
    fun updateNote(markerId: Long, mid: Long, note: String) = io { db.noteDao().updateNote(markerId, mid, note) }

    /** Opens the note of mark mid (a stored mid) in NotePopAct, for request 2. */
    fun editNote(activity: Activity, markerId: Long, mid: Long, content: String) = io {
        // An empty string when the mark has no stored note.
        val note = db.noteDao().find(markerId, mid)?.noteContent ?: ""
        // The activity is started back on the main thread.
        withContext(Dispatchers.Main) { NotePopAct.start(activity, note, content, mid, 2) }
    }

    /** Deletes the marker with its notes and tag relations; then the reader closes. */
    fun deleteMarker(markerId: Long) = io {
        // One transaction, so the marker, its notes and its tag links are deleted together or not
        // at all.
        db.runInTransaction {
            db.markerDao().delete(markerId)
            db.noteDao().deleteByMarker(markerId)
            db.markerTagRelationDao().deleteByMarker(markerId)
        }
        // Posted only after the transaction returns; an exception there skips it.
        finishEvent.postValue(true)
    }
}
