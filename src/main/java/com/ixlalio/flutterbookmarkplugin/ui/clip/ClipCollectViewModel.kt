/*
 * Adds a link preview to the marker saving that BaseMarkerViewModel provides: prefetch asks the
 * server on an IO thread and posts its reply.
 */
package com.ixlalio.flutterbookmarkplugin.ui.clip

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.bookmark.app.repository.SyncRepository
import com.common.log.catch
import com.ixlalio.flutterbookmarkplugin.ui.base.BaseMarkerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import message.Marker

class ClipCollectViewModel(private val repository: SyncRepository) : BaseMarkerViewModel() {
    private val prefetchResult = MutableLiveData<Marker.MarkerPrefetchResponse?>()

    /** The server's preview of the link, or null when the server could not give one. */
    fun getPrefetchResult(): LiveData<Marker.MarkerPrefetchResponse?> = prefetchResult

    fun prefetch(url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Posts once per call: the reply, or null after any failure logged under prefetch;
            // when calls overlap, the last to finish wins.
            prefetchResult.postValue(
                try {
                    repository.prefetch(url)
                } catch (e: Exception) {
                    "prefetch".catch(e)
                    null
                }
            )
        }
    }
}
