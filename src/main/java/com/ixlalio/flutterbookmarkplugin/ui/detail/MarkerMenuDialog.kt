/*
 * Builds the marker menu from the marker_menu array and handles each choice in place. Rename opens
 * renameAct with the marker's id and shown name, tags opens EditMarkAct, and delete sets the
 * delete event. Every choice is written to the menu event first.
 */
package com.ixlalio.flutterbookmarkplugin.ui.detail

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity
import com.ixlalio.flutterbookmarkplugin.ui.edit.EditMarkAct
import com.ixlalio.store.R
import com.ixlalio.store.ui.detail.StoreRenameAct

/**
 * The reader's marker menu: rename, edit tags, delete. Without events given (the store's reader),
 * it uses the events of the reader that shows it.
 */
class MarkerMenuDialog(
    private val marker: MarkerEntity,
    private val deleteEvent: MutableLiveData<Boolean>?,
    private val menuEvent: MutableLiveData<Int>?
) : DialogFragment() {
    /**
     * Switched to StoreRenameAct by the secondary constructor.
     */
    private var renameAct: Class<out Activity> = RenameAct::class.java

    /** The store's reader's menu; mid and showMode are the extras its reader was opened with. */
    constructor(marker: MarkerEntity, mid: Long, showMode: Int) : this(marker, null, null) {
        renameAct = StoreRenameAct::class.java
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // null when the host is not DetailAct; then, with no events passed in, the choice reaches
        // no reader.
        val reader = (activity as? DetailAct)?.mViewModel
        return AlertDialog.Builder(requireContext()).setItems(R.array.marker_menu) { _, which ->
            (menuEvent ?: reader?.menuEvent())?.value = which
            when (which) {
                // The name sent is userTitle when it is set, else title.
                0 -> startActivity(Intent(requireContext(), renameAct).putExtra("markerId", marker.id)
                    .putExtra("name", if (marker.userTitle.isNullOrEmpty()) marker.title else marker.userTitle))
                1 -> EditMarkAct.Companion.start(requireContext(), marker.id, marker.url, false, null)
                // Only sets the event; nothing is deleted here.
                2 -> (deleteEvent ?: reader?.deleteEvent())?.value = true
            }
        }.create()
    }
}
