/*
 * Robolectric tests of SyncService against a StubServer on a local port. Each test stores a
 * marker, queues its add request through the service, and waits for the server to take it and for
 * the local database to show the result. stubServer() writes the server address into the
 * server_url preference before each test. stopServer waits for every service started here to end
 * its sync loop before stopping the server, so that no loop touches the next test's database.
 * Tests read service internals (syncDelayLevel by reflection, retryCount, pendingItems, lock,
 * queueCondition) to know when a retry or a queue signal has happened.
 */
package com.ixlalio.store

import com.bookmark.app.MarkerRefresher
import com.bookmark.app.base.appContext
import com.bookmark.app.db.Database
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity
import com.ixlalio.flutterbookmarkplugin.entity.SyncMessage
import com.ixlalio.flutterbookmarkplugin.sync.SyncService
import message.Marker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * lateinit and reassigned: aBatchIsSentAgainWhenTheServerIsDown replaces it with a new server
     * on the same port, and stopServer stops whichever one is current.
     */
    private lateinit var server: StubServer
    private val db get() = Database.getInstance()

    @Before
    fun startServer() {
        server = stubServer()
    }

    /**
     * Every service sent to or created in a test, so that syncLoopsEnded can wait on each of them.
     */
    private val services = mutableListOf<SyncService>()

    /** Waits for each service's sync loop to end, so that none reaches into the next test's database. */
    private fun syncLoopsEnded() {
        // syncDelayLevel is private, so it is read by reflection, and -1 is taken as the loop
        // having ended. If the field is renamed, getDeclaredField throws.
        val level = SyncService::class.java.getDeclaredField("syncDelayLevel").apply { isAccessible = true }
        waitUntil { services.all { level.getInt(it) == -1 } }
    }

    @After
    fun stopServer() {
        syncLoopsEnded()
        server.stop()
    }

    /** A marker stored here and its add request, as saving a shared link makes them. */
    private fun addRequest(): Marker.MarkerAddRequest {
        val marker = MarkerEntity(addTime = 1, url = "http://localhost:${server.port()}/pages/article.html")
        // The row id is set on the entity before newBuilder(), and the tests then use the
        // request's clientId as this local row's id.
        marker.id = db.markerDao().insert(marker)
        return Marker.MarkerAddRequest.newBuilder().setMarker(marker.newBuilder()).build()
    }

    /** Sends the requests as the app does, to the started service. */
    private fun send(vararg requests: Marker.MarkerAddRequest): SyncService {
        val service = Robolectric.buildService(SyncService::class.java).create()
        for (request in requests) {
            SyncService.sendRequest(appContext, request)
            // sendRequest starts the service through the context; Robolectric records that start
            // instead of running it, so the recorded intent is taken and delivered here to this
            // one service.
            service.withIntent(shadowOf(appContext as android.app.Application).nextStartedService).startCommand(0, 1)
        }
        return service.get().also { services += it }
    }

    @Test
    fun aQueuedMarkerReachesTheServerAndComesBackParsed() {
        val request = addRequest()
        var refreshed: List<Long>? = null
        // The observer is never removed in the test; refreshed holds the last list of ids reported
        // changed.
        MarkerRefresher.changed().observeForever { refreshed = it }
        send(request)
        // Both must hold: the server has the marker, and the local queue table has no rows left,
        // so the batch went out and its row was removed.
        waitUntil { server.markers().isNotEmpty() && db.syncMessageDao().getAll().isEmpty() }
        // The clientId of the stored row reaches the server unchanged.
        assertEquals(request.marker.clientId, server.markers()[0].clientId)
        // One batch: the worker sends none when it wakes with nothing queued.
        assertEquals(1, server.batches.get())

        // trySync polls (after 1 s) until the server has processed the marker.
        waitUntil { refreshed == listOf(request.marker.clientId) }
        // Looked up by the request's clientId: the processed marker from the server is written
        // back into the same local row.
        val marker = db.markerDao().findById(request.marker.clientId)!!
        // Title and site name come from the served article page.
        assertEquals(listOf(true, "Reading Later, Reading Better", "Stub Press"), listOf(marker.isParsed, marker.title, marker.siteName))
        assertTrue(marker.html!!.contains("the second\nreading the better one") || marker.html!!.contains("reading the better one"))
        assertEquals(MarkerEntity.STATE_PROCESS_FINISHED, marker.processFinished)
        // The refresh reports only this row's id, which equals the clientId.
        assertEquals(listOf(marker.id), refreshed)
        // findAll is empty while findById still finds the row, so findAll leaves this finished
        // marker out.
        assertTrue(db.markerDao().findAll().isEmpty())
    }

    @Test
    fun aLaterSyncLeavesMarkersDeletedOrChangedHereAsTheyAre() {
        val first = addRequest()
        val second = addRequest()
        // The newest marker is kept: SQLite would give its id to the next marker if it were deleted.
        val (deleted, kept) = listOf(first.marker.clientId, second.marker.clientId)
        // Both requests go to one service, each through its own startCommand.
        send(first, second)
        waitUntil { db.markerDao().getAll().all { it.isParsed } && db.markerDao().findAll().isEmpty() }
        // The first service's loop must end before the local edits below, so that no write from
        // that loop can follow them.
        syncLoopsEnded()
        // userTitle and isFavor are local edits that the later sync must keep.
        db.markerDao().update(db.markerDao().findById(kept)!!.apply { userTitle = "Mine"; isFavor = 1 })
        db.markerDao().delete(deleted)

        val request = addRequest()
        var refreshed: List<Long>? = null
        MarkerRefresher.changed().observeForever { refreshed = it }
        send(request)
        // Waits only on the refresh for the third marker. The asserts after it show the deleted
        // row is still absent and the kept row's edits are intact.
        waitUntil { refreshed == listOf(request.marker.clientId) }
        assertTrue(db.markerDao().findById(request.marker.clientId)!!.isParsed)
        assertNull(db.markerDao().findById(deleted))
        assertEquals(listOf<Any?>("Mine", 1), db.markerDao().findById(kept)!!.let { listOf(it.userTitle, it.isFavor) })
    }

    @Test
    fun aRefusedBatchStaysStoredAndIsSentAgain() {
        // Set before the first batch, so every batch is answered with code 500 and none of its
        // markers is kept.
        server.batchCode = 500
        val request = addRequest()
        val service = send(request)
        // The refused batch waits for its retry (retryCount counts it).
        waitUntil { service.retryCount > 0 }
        assertTrue(server.batches.get() > 0)
        assertEquals(1, db.syncMessageDao().getAll().size)
        // The server kept nothing, because a batch with a code other than 200 returns before its
        // items are read.
        assertTrue(server.markers().isEmpty())

        // The retry waits 8 s holding no lock: a request queued meanwhile goes at once. Then the
        // refused batch goes again.
        server.batchCode = 200
        val next = addRequest()
        service.addSendQueue(SyncMessage(createTime = 1, data = next.toByteArray()))
        // Two waits in order: first the new request arrives, then the queue table empties once the
        // retried batch is taken as well.
        waitUntil { server.markers().any { it.clientId == next.marker.clientId } }
        waitUntil { db.syncMessageDao().getAll().isEmpty() }
        assertTrue(server.markers().any { it.clientId == request.marker.clientId })
    }

    @Test
    fun aBatchIsSentAgainWhenTheServerIsDown() {
        // Stopped before any send, so the first batch cannot connect at all.
        server.stop()
        val service = send(addRequest())
        waitUntil { service.retryCount > 0 }
        assertEquals(1, db.syncMessageDao().getAll().size)
        // The new server takes the old port, so the server_url already stored still points at it.
        server = stubServer(server.port())
        // The queue can only empty once a retry reaches the new server.
        waitUntil { db.syncMessageDao().getAll().isEmpty() }
        assertTrue(server.markers().isNotEmpty())
    }

    @Test
    fun rowsLeftFromAnEarlierRunAreSentWhenTheServiceStarts() {
        // A row put straight into the queue table with no service running.
        db.syncMessageDao().insert(SyncMessage(createTime = 1, data = addRequest().toByteArray()))
        // Only created, never given an intent: create alone must load the stored rows and send
        // them.
        services += Robolectric.buildService(SyncService::class.java).create().get()
        waitUntil { db.syncMessageDao().getAll().isEmpty() }
        // Exactly one marker, so the stored row was sent once.
        assertEquals(1, server.markers().size)
    }

    @Test
    fun aRowQueuedBeforeTheStoredRowsAreLoadedIsQueuedOnce() {
        // Not created, so no worker takes the queue: addSendQueue stores and queues a row, then
        // the start's load of stored rows runs while the test waits on the lock for its signal.
        val service = Robolectric.buildService(SyncService::class.java).get()
        service.addSendQueue(SyncMessage(createTime = 1, data = addRequest().toByteArray()))
        // The row must already be in pendingItems before the load, so that the load meets a row
        // that is both stored and queued.
        waitUntil { service.pendingItems.isNotEmpty() }
        // await needs the lock held and releases it while waiting; if no signal comes within 5 s
        // it returns false and the assert fails.
        service.lock.lock()
        service.loadPendingMessages()
        assertTrue(service.queueCondition.await(5, TimeUnit.SECONDS))
        service.lock.unlock()
        // One item, not two: the row that was both stored and already queued is queued only once.
        assertEquals(1, service.pendingItems.size)
    }
}
