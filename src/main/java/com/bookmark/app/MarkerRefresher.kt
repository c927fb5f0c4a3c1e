/*
 * Publishes the ids of changed markers through one LiveData that screens observe.
 */
package com.bookmark.app

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** Tells the screens which markers changed (the sync finished them); call it on the main thread. */
object MarkerRefresher {
    private val changed = MutableLiveData<List<Long>>()

    fun changed(): LiveData<List<Long>> = changed

    fun refresh(ids: List<Long>) {
        // Setting value off the main thread throws; observers see only the latest list.
        changed.value = ids
    }
}
