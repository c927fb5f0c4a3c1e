/*
 * Runs on its own thread without end, taking the whole pending queue from SyncService as one batch
 * and submitting it through the repository. It waits on queueCondition while the queue is empty,
 * swaps the queue for a new list, and submits inside runBlocking. It deletes the stored rows the
 * server acknowledges and starts trySync. Unacknowledged items, or the whole batch on a non-200
 * code or an exception, are handed to retrySend on a coroutine.
 */
package com.ixlalio.flutterbookmarkplugin.sync

import com.bookmark.app.db.Database
import com.common.log.printAllMessageDetail

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import message.Batch

import java.util.ArrayList

class SyncWorker(private val service: SyncService) : Runnable {
    override fun run() {
        while (true) {
            // The lock is only released here on failure; await() releases it while the queue is empty
            service.lock.lock()
            var retry: List<Batch.BatchItem>? = null
            try {
                // A loop, not a single wait, because await can return while the queue is still
                // empty.
                while (service.pendingItems.isEmpty()) {
                    service.queueCondition.await()
                }

                runBlocking<Unit> {
                    val list = service.pendingItems
                    // The worker now owns the taken list; items added later go into the new one.
                    service.pendingItems = ArrayList()
                    try {
                        val result = service.repository.batchSubmit(list)
                        for (item in list) {
                            "batch submit list \n$item".printAllMessageDetail()
                        }
                        // On an error code no rows are deleted, and the whole batch is sent again.
                        if (result.header.code != 200) {
                            retry = list
                        } else {
                            // Example: items 1, 2 and 3 submitted and ids 1 and 3 returned deletes
                            // rows 1 and 3 and retries item 2.
                            val pending =
                                list.filter { !result.requestIdsList.contains(it.requestId) }

                            Database.getInstance().syncMessageDao().deleteByIds(result.requestIdsList)

                            if (pending.isNotEmpty()) {
                                retry = pending
                            }
                            service.retryCount = 0
                            service.trySync()
                        }
                    } catch (e: Exception) {
                        retry = list
                        e.printStackTrace()
                    }
                }
                Batch.BatchSubmitRequest.newBuilder().addAllItems(service.pendingItems)
            } catch (e: Exception) {
                service.lock.unlock()
            }

            // retrySend waits out its back-off before taking the lock, so it is launched here
            // rather than run inside the locked section.
            retry?.let { pending ->
                GlobalScope.launch {
                    service.retrySend(pending)
                }
            }
        }
    }
}
