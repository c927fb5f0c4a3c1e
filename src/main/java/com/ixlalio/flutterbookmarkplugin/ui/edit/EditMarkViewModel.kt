/*
 * Backs the tag-editing screen. loadTags publishes every tag, and loadMarkerTags adds the marker's
 * current tag names to the caller's selection set. saveMarkerTags rewrites the marker's tag
 * relations from that set and then reports success. All three launch on one single-thread IO
 * dispatcher, so their database work never overlaps. The selection set belongs to the caller and
 * is changed here only on the main thread.
 */
package com.ixlalio.flutterbookmarkplugin.ui.edit

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bookmark.app.db.Database
import com.ixlalio.flutterbookmarkplugin.entity.MarkerTagRelation
import com.ixlalio.flutterbookmarkplugin.entity.TagEntity
import com.ixlalio.flutterbookmarkplugin.utils.Preference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditMarkViewModel : ViewModel() {
    // One thread, so the loads run in the order they are asked for.
    private val io = Dispatchers.IO.limitedParallelism(1)
    private val tagList = MutableLiveData<List<TagEntity>>()
    private val saveSuccess = MutableLiveData<Boolean>()

    fun getTagList(): LiveData<List<TagEntity>> = tagList

    fun getSaveSuccess(): LiveData<Boolean> = saveSuccess

    fun loadTags() {
        viewModelScope.launch(io) { tagList.postValue(Database.getInstance().tagDao().getAll()) }
    }

    /** Adds the names of the marker's tags to selectedNames, on the main thread. */
    fun loadMarkerTags(markerId: Long, selectedNames: MutableSet<String>) {
        viewModelScope.launch(io) {
            val names = Database.getInstance().markerTagRelationDao().findTags(markerId).map { it.name }
            // The set is switched to Main because UI code, such as the tag rows' tap handlers,
            // changes the same set on that thread.
            withContext(Dispatchers.Main) { selectedNames.addAll(names) }
        }
    }

    /**
     * Makes the marker's tags exactly the tags named in selectedNames, and keeps the url's host and
     * the names for the next new marker (last_marked_host, last_selected_ids).
     */
    fun saveMarkerTags(markerId: Long, url: String?, selectedNames: Set<String>) {
        // The names are copied before launching, so taps made while the save runs don't change
        // what is saved.
        val names = selectedNames.toList()
        viewModelScope.launch(io) {
            val db = Database.getInstance()
            // The delete and the inserts commit together, so either all the new relations are
            // stored or the old ones remain. A name with no matching tag is skipped: {"news",
            // "gone"} with only a "news" tag stores one relation.
            db.runInTransaction {
                db.markerTagRelationDao().deleteByMarker(markerId)
                db.tagDao().getAll().filter { it.name in names }.forEach {
                    db.markerTagRelationDao().insert(MarkerTagRelation(markerId = markerId, tagId = it.id))
                }
            }
            // A null url is parsed as empty text, which has no host, so an empty host is stored.
            Preference("last_marked_host", "").set(Uri.parse(url ?: "").host ?: "")
            // The names are joined with commas, so ["news", "work"] becomes "news,work". Names
            // that matched no tag are kept too.
            Preference("last_selected_ids", "").set(names.joinToString(","))
            saveSuccess.postValue(true)
        }
    }
}
