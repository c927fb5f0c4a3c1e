/*
 * Pulls the server's marker list on the IO dispatcher and merges it into the local marker table.
 */
package com.bookmark.app

import com.bookmark.app.db.Database
import com.bookmark.app.repository.SyncRepository
import com.common.log.catch
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncApi(private val repository: SyncRepository) {
    /**
     * Fetches the server's markers and stores the copies of those still waiting here (findAll);
     * markers deleted or finished here stay as they are. A failed fetch stores nothing.
     */
    suspend fun syncMarkers() = withContext(Dispatchers.IO) {
        try {
            // Any failure from here on, such as a non-200 reply, is logged under syncMarkers and
            // ends the sync.
            val markers = repository.syncMarkers().markersList
            val dao = Database.getInstance().markerDao()
            val waiting = dao.findAll().map { it.id }
            // Only ids still waiting locally are written, each replacing its row; with waiting ids
            // 4 and 9 and server markers 4 and 5, only 4 is stored.
            markers.map { MarkerEntity.create(it) }.filter { it.id in waiting }.forEach { dao.insert(it) }
        } catch (e: Exception) {
            "syncMarkers".catch(e)
        }
    }
}
