/*
 * Saves new markers for the screens that extend it. The entity goes into the local database first,
 * then its add request goes to SyncService. The outcome reaches the screen through getSaveResult.
 */
package com.ixlalio.flutterbookmarkplugin.ui.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bookmark.app.base.appContext
import com.bookmark.app.db.Database
import com.common.log.catch
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity
import com.ixlalio.flutterbookmarkplugin.sync.SyncService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import message.Marker

open class BaseMarkerViewModel : ViewModel() {
    private val saveResult = MutableLiveData<Long>()

    /** The new marker's id, or -2 when saving failed. */
    fun getSaveResult(): LiveData<Long> = saveResult

    /** Stores a new unread marker and queues its MarkerAddRequest for the server. */
    fun saveMarker(url: String, title: String?, coverUrl: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val marker = MarkerEntity(addTime = System.currentTimeMillis(), url = url, title = title, coverUrl = coverUrl)
                // The stored row id replaces the entity's id before the request is built from it.
                marker.id = Database.getInstance().markerDao().insert(marker)
                val request = Marker.MarkerAddRequest.newBuilder().setMarker(marker.newBuilder()).build()
                SyncService.sendRequest(appContext, request)
                // postValue because this runs on an IO thread.
                saveResult.postValue(marker.id)
            } catch (e: Exception) {
                "saveMarker".catch(e)
                // Also posted when the send fails after the insert, in which case the marker stays
                // stored.
                saveResult.postValue(-2)
            }
        }
    }
}
