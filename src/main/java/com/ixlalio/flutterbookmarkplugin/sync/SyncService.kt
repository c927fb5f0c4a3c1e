/*
 * Queues serialized protobuf requests for batch upload and runs the background loops that send
 * them and follow them up. A request arrives through sendRequest's intent or a direct addSendQueue
 * call. It is stored in the database, wrapped as a batch item whose request id is the row id,
 * appended to pendingItems, and announced through queueCondition. onCreate starts the SyncWorker
 * thread and reloads stored rows, so messages saved earlier are queued again. The worker drains
 * pendingItems, hands failures back to retrySend, and after a successful submit calls trySync,
 * which polls markers until none remain.
 */
package com.ixlalio.flutterbookmarkplugin.sync

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.ixlalio.flutterbookmarkplugin.entity.SyncMessage

import com.bookmark.app.MarkerRefresher
import com.bookmark.app.SyncApi
import com.bookmark.app.base.appContext
import com.bookmark.app.coroutines.scope.createScope
import com.bookmark.app.db.Database
import com.bookmark.app.repository.SyncRepository
import com.common.log.catch
import com.common.log.printAllMessageDetail
import com.google.protobuf.ByteString
import com.google.protobuf.GeneratedMessageLite as ProtoRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import message.Batch
import message.Marker

import org.koin.android.ext.android.get

import java.util.ArrayList
import java.util.concurrent.locks.ReentrantLock

class SyncService : Service() {
    /**
     * Step of the retrySend back-off; the worker sets it to 0 after a successful submit, so the
     * next failure waits 8 seconds again.
     */
    internal var retryCount = 0
    /**
     * Set when a back-off delay ends; retrySend waits only while this is earlier than the current
     * time.
     */
    private var lastRetryTime = 0L
    /**
     * Items for the worker's next batch, read and written with lock held; the worker replaces the
     * list instead of clearing it, and retried items are put back at the front.
     */
    var pendingItems = ArrayList<Batch.BatchItem>()
    internal val lock = ReentrantLock()
    /**
     * Every writer signals this after adding items, waking the worker if it is waiting on an empty
     * queue.
     */
    internal val queueCondition = lock.newCondition()
    private val api: SyncApi = get()

    inner class SyncBinder : Binder()

    fun addSendQueue(message: SyncMessage) {
        GlobalScope.launch(Dispatchers.IO) {
            lock.lock()
            try {
                // The row is written first so the message outlives a restart; its generated id
                // becomes the request id the server acknowledges, which the worker uses to delete
                // the row.
                val id = Database.getInstance().syncMessageDao().insert(message)
                val item =
                    Batch.BatchItem.newBuilder().setData(ByteString.copyFrom(message.data))
                        .setRequestId(id).build()
                pendingItems.add(item)
                queueCondition.signal()
            } catch (e: Exception) {
                "retrySend".catch(e)
            } finally {
                lock.unlock()
            }
        }
    }

    /**
     * Example: stored rows 3, 4 and 5 with item 4 already queued gives new items 3 and 5 at the
     * end of the queue.
     */
    fun loadPendingMessages() {
        createScope().launch {
            lock.lock()
            val list = Database.getInstance().syncMessageDao().getAll()
                .filter { row -> pendingItems.none { it.requestId == row.id } }
            if (list.isNotEmpty())
                // Stored rows are rebuilt with their row id as request id, matching items queued
                // by addSendQueue; rows it has queued already are skipped, so none goes twice.
                pendingItems.addAll(list.map {
                    Batch.BatchItem.newBuilder().setData(ByteString.copyFrom(it.data))
                        .setRequestId(it.id).build()
                })
            try {
                queueCondition.signal()
            } catch (e: Exception) {
                "retrySend".catch(e)
            } finally {
                lock.unlock()
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // The binder has no methods of its own, so bound clients get nothing beyond the
        // connection.
        return SyncBinder()
    }

    override fun onCreate() {
        super.onCreate()
        // The worker checks the queue before waiting, so items loaded by startSyncThread are
        // picked up whether or not it is already waiting.
        startSyncThread()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the "send" action carries work, with the message in the "RequestMessage" extra set
        // by sendRequest; other actions and a null intent just fall through to the default return.
        when (intent?.action) {
            "send" -> {
                intent.getParcelableExtra<SyncMessage>("RequestMessage")?.let {
                    addSendQueue(it)
                }
            }
            else -> {}
        }
        return super.onStartCommand(intent, flags, startId)
    }

    fun startSyncThread() {
        Thread(SyncWorker(this)).start()
        loadPendingMessages()
    }

    /**
     * Example: retryCount 3 waits 64 seconds and becomes 4; the next call resets it to 0 and waits
     * 8 seconds. The failed items go back in front of newer ones, so they are sent first.
     */
    internal suspend fun retrySend(pending: List<Batch.BatchItem>) {
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            if (lastRetryTime < now) {
                if (retryCount >= 4) {
                    retryCount = 0
                }
                // Back off 8, 16, 32 and 64 seconds, then start over
                val delayTime = (8 shl retryCount) * 1000L
                retryCount++
                delay(delayTime)
                lastRetryTime = System.currentTimeMillis()
                "delay time is $delayTime".printAllMessageDetail()
            }
            // Locked only after the back-off, and off the main thread: the worker holds the lock
            // while it submits.
            lock.lock()
            pendingItems.addAll(0, pending)
            try {
                queueCondition.signal()
            } catch (e: Exception) {
                "retrySend".catch(e)
            } finally {
                lock.unlock()
            }
        }
    }

    /**
     * -1 means no sync loop is running; trySync sets it to 0 before launching, so a call made
     * while a loop runs returns at once.
     */
    @Volatile
    private var syncDelayLevel = -1

    internal val repository: SyncRepository = get()

    /**
     * Each round compares the marker table before and after api.syncMarkers. Markers still present
     * get processFinished raised and saved. Those that are gone are passed to MarkerRefresher on
     * the main thread. The loop stops, and resets the level to -1, once the table is empty.
     */
    internal fun trySync() {
        if (syncDelayLevel == -1) {
            syncDelayLevel = 0
            createScope().launch {
                var resultList = Database.getInstance().markerDao().findAll()
                if (resultList.isEmpty()) {
                    syncDelayLevel = -1
                    return@launch
                }
                while (true) {

                    if (syncDelayLevel >= 4) {
                        syncDelayLevel = 0
                    }

                    // Wait 1, 2, 4 and 8 seconds between sync rounds, then start over
                    val delayTime = (1 shl syncDelayLevel) * 1000L
                    syncDelayLevel++
                    delay(delayTime)
                    api.syncMarkers()
                    val syncResultList = Database.getInstance().markerDao().findAll()

                    val removeList = arrayListOf<Long>()
                    for (item in resultList) {
                        val find = syncResultList.find { it.id == item.id }
                        if (find != null) {
                            item.processFinished++
                            Database.getInstance().markerDao().update(item)
                        } else {
                            removeList.add(item.id)
                        }
                    }
                    if (removeList.isNotEmpty()) {
                        withContext(Dispatchers.Main) {
                            MarkerRefresher.refresh(removeList)
                        }
                    }

                    "sync time is $delayTime".printAllMessageDetail()

                    if (syncResultList.isEmpty()) {
                        syncDelayLevel = -1
                        break
                    }
                    // Read again rather than reusing syncResultList, so the next round compares
                    // against the table as it is now.
                    val findAll = Database.getInstance().markerDao().findAll()
                    if (findAll.isEmpty()) {
                        syncDelayLevel = -1
                        break
                    }
                    resultList = findAll
                }
            }
        }
    }

    companion object {
        fun currentTime(): Long {
            return System.currentTimeMillis()
        }

        /**
         * Starting the service creates it if needed, which also starts the worker; onStartCommand
         * then queues the message through addSendQueue.
         */
        fun sendRequest(context: Context = appContext, request: ProtoRequest<*, *>) {
            val message = SyncMessage(
                createTime = currentTime(),
                data = request.toByteArray()
            )
            val intent = Intent(context, SyncService::class.java)
            intent.action = "send"
            intent.putExtra("RequestMessage", message)
            intent.putExtra(
                "is_add_marker", request is Marker.MarkerAddRequest
            )
            context.startService(intent)
        }
    }
}
