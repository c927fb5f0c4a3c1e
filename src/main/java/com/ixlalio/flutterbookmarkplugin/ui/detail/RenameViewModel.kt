/*
 * Renames a stored marker off the main thread: rename loads the marker by id on the IO dispatcher,
 * writes its userTitle back, and then posts the name to renameResult for an observer.
 */
package com.ixlalio.flutterbookmarkplugin.ui.detail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bookmark.app.db.Database
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RenameViewModel : ViewModel() {
    private val result = MutableLiveData<String>()

    /** The new name, once stored. */
    val renameResult: LiveData<String> = result

    /** Stores name as the marker's userTitle. */
    fun rename(markerId: Long, name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val dao = Database.getInstance().markerDao()
            // If no marker has markerId, nothing is written and renameResult keeps its previous
            // value.
            dao.findById(markerId)?.let {
                it.userTitle = name
                dao.update(it)
                result.postValue(name)
            }
        }
    }
}
