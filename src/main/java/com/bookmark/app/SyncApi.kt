package com.bookmark.app

import com.bookmark.app.db.Database
import com.bookmark.app.repository.SyncRepository
import com.common.log.catch
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncApi(private val repository: SyncRepository) {
    /** Fetches the server's markers and stores each one; a failed fetch stores nothing. */
    suspend fun syncMarkers() = withContext(Dispatchers.IO) {
        try {
            val markers = repository.syncMarkers().markersList
            markers.forEach { Database.getInstance().markerDao().insert(MarkerEntity.create(it)) }
        } catch (e: Exception) {
            "syncMarkers".catch(e)
        }
    }
}
