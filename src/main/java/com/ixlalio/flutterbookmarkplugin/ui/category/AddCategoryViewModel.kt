/*
 * Creates a tag on an IO thread and reports the stored entity through tagLiveData.
 */
package com.ixlalio.flutterbookmarkplugin.ui.category

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bookmark.app.db.Database
import com.ixlalio.flutterbookmarkplugin.entity.TagEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddCategoryViewModel : ViewModel() {
    private val tag = MutableLiveData<TagEntity>()

    /** The tag that addCategory stored. */
    fun tagLiveData(): LiveData<TagEntity> = tag

    fun addCategory(name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val entity = TagEntity(name = name, addTime = System.currentTimeMillis())
            // The row id from insert replaces the entity's default id, so observers get the id
            // that was stored.
            entity.id = Database.getInstance().tagDao().insert(entity)
            tag.postValue(entity)
        }
    }
}
