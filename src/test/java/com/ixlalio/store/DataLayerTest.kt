/*
 * Robolectric tests of the Room database returned by Database.getInstance(). They cover schema
 * checks, clearing, the DAOs' return values, unique indexes, and the conversions of markers, tags
 * and notes to and from protobuf messages. They also cover Parcel round trips and the mapping of
 * mids. count runs a raw COUNT(*) through the open helper, so it sees every row whatever the DAO
 * queries filter.
 */
package com.ixlalio.store

import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import androidx.room.Room
import com.bookmark.app.base.appContext
import com.bookmark.app.db.Database
import com.google.protobuf.ByteString
import com.ixlalio.flutterbookmarkplugin.db.AppDatabase
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity
import com.ixlalio.flutterbookmarkplugin.entity.MarkerTagRelation
import com.ixlalio.flutterbookmarkplugin.entity.NoteEntity
import com.ixlalio.flutterbookmarkplugin.entity.NoteEntityKt
import com.ixlalio.flutterbookmarkplugin.entity.SyncMessage
import com.ixlalio.flutterbookmarkplugin.entity.TagEntity
import message.Message
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val db get() = Database.getInstance()

    private fun count(table: String) = db.openHelper.writableDatabase.query("SELECT COUNT(*) FROM $table").use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun schemaValidatesAndAChangedTableIsRefused() {
        val sqlite = db.openHelper.writableDatabase
        // The stored schema version is 3.
        assertEquals(3, sqlite.version)
        // A second open of the same file checks the stored identity hash.
        Room.databaseBuilder(appContext, AppDatabase::class.java, "bookmark.db").build().openHelper.writableDatabase.close()

        val file = appContext.getDatabasePath("changed.db").apply { parentFile!!.mkdirs() }
        // use closes the raw database before Room opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { it.execSQL("CREATE TABLE tag (id INTEGER PRIMARY KEY, name TEXT)") }
        // The hand-made tag table has fewer columns than TagEntity, so Room's schema check rejects
        // it. The failure is an IllegalStateException that names the table and its entity.
        val error = runCatching {
            Room.databaseBuilder(appContext, AppDatabase::class.java, "changed.db").build().openHelper.writableDatabase
        }.exceptionOrNull()
        assertTrue(error is IllegalStateException && error.message!!.contains("tag(com.ixlalio.flutterbookmarkplugin.entity.TagEntity)"))
    }

    @Test
    fun clearAllTablesEmptiesTheFiveTables() {
        // One row goes into each of the five tables, and the relation and the note point at the
        // new marker.
        val id = db.markerDao().insert(MarkerEntity(addTime = 1, url = "https://a.example/"))
        val tagId = db.tagDao().insert(TagEntity(name = "t"))
        db.markerTagRelationDao().insert(MarkerTagRelation(markerId = id, tagId = tagId))
        db.noteDao().insert(NoteEntity(markId = id, mid = 10, isOriginal = true))
        db.syncMessageDao().insert(SyncMessage(createTime = 1, data = byteArrayOf(1)))
        val tables = listOf("marker", "tag", "markerTagRelation", "note", "syncMessage")
        assertEquals(listOf(1, 1, 1, 1, 1), tables.map(::count))
        // Room refuses this on the main thread.
        thread { db.clearAllTables() }.join()
        assertEquals(listOf(0, 0, 0, 0, 0), tables.map(::count))
    }

    @Test
    fun syncMessagesAndMarkers() {
        val messages = db.syncMessageDao()
        val first = messages.insert(SyncMessage(createTime = 5, data = byteArrayOf(1, 2)))
        val second = messages.insert(SyncMessage(createTime = 6, data = null))
        // Consecutive inserts get consecutive ids.
        assertEquals(first + 1, second)
        // getAll returns the rows in insert order. The expected messages use new arrays, so
        // equality compares the data bytes by content.
        assertEquals(listOf(SyncMessage(first, 5, byteArrayOf(1, 2)), SyncMessage(second, 6, null)), messages.getAll())
        // deleteByIds returns the number of rows it removed. The unknown id 99 is ignored, so one
        // row goes.
        assertEquals(1, messages.deleteByIds(listOf(first, 99)))
        assertEquals(listOf(second), messages.getAll().map { it.id })
        // AUTOINCREMENT: a deleted id is not handed out again.
        messages.deleteByIds(listOf(second))
        assertEquals(second + 1, messages.insert(SyncMessage(createTime = 7, data = null)))

        val markers = db.markerDao()
        // findAll returns only the marker that is not at STATE_PROCESS_FINISHED. After
        // processFinished goes from 2 to 3 and the row is updated, findAll returns nothing, while
        // findById still finds the row.
        val open = markers.insert(MarkerEntity(addTime = 1, url = "https://a.example/", processFinished = 2))
        markers.insert(MarkerEntity(addTime = 2, url = "https://b.example/", processFinished = MarkerEntity.STATE_PROCESS_FINISHED))
        assertEquals(listOf(open), markers.findAll().map { it.id })
        val changed = markers.findAll()[0].apply { processFinished++; userTitle = "mine" }
        // update returns the number of rows it changed.
        assertEquals(1, markers.update(changed))
        assertTrue(markers.findAll().isEmpty())
        assertEquals("mine", markers.findById(open)!!.userTitle)
    }

    @Test
    fun uniqueIndexesKeepOneRelationAndOneNote() {
        val relations = db.markerTagRelationDao()
        val tag = db.tagDao().insert(TagEntity(name = "news"))
        // insert returns the new row id. A duplicate (markerId, tagId) pair is refused by the
        // unique index and gives -1, as Room returns for an ignored insert.
        assertTrue(relations.insert(MarkerTagRelation(markerId = 1, tagId = tag)) > 0)
        assertEquals(-1, relations.insert(MarkerTagRelation(markerId = 1, tagId = tag)))
        assertEquals(listOf("news"), relations.findTags(1).map { it.name })

        val notes = db.noteDao()
        notes.insert(NoteEntity(markId = 1, mid = 420, noteContent = "old", isOriginal = true))
        // A second note with the same marker and mid replaces the first rather than adding a row,
        // leaving one row whose content is "new".
        notes.insert(NoteEntity(markId = 1, mid = 420, noteContent = "new", isOriginal = true))
        assertEquals(listOf("new"), notes.findByMarker(1, true).map { it.noteContent })
        assertEquals(1, count("note"))
    }

    @Test
    fun markerProtobufRules() {
        val item = Message.MarkItem.newBuilder().setMarkId(42).setTitle("T").setUrl("u").setIsCollected(true)
            .setIsParsed(true).setProcessFinished(true).setHtml("<p>x</p>").build()
        // The item has no clientId, so id and remoteId are both the markId 42. isCollected true
        // becomes isFavor 1, and processFinished true becomes STATE_PROCESS_FINISHED.
        val fromServer = MarkerEntity.create(item)
        assertEquals(listOf(42L, 42L, 1, MarkerEntity.STATE_PROCESS_FINISHED), listOf(fromServer.id, fromServer.remoteId, fromServer.isFavor, fromServer.processFinished))
        assertEquals(true, fromServer.isParsed)
        // With clientId 7, the local id is 7 while remoteId stays 42, and processFinished false
        // becomes 0.
        val ours = MarkerEntity.create(item.toBuilder().setClientId(7).setProcessFinished(false).build())
        assertEquals(listOf<Any>(7L, 42L, 0), listOf(ours.id, ours.remoteId, ours.processFinished))
        // Built back, the server's id goes as markId and the local one as clientId.
        assertEquals(listOf(42L, 7L), ours.newBuilder().build().let { listOf(it.markId, it.clientId) })

        // This marker has never been on the server, so it builds with markId -1 and clientId 3. A
        // null userTitle becomes "", and isFavor 1 gives isCollected true.
        val built = MarkerEntity(id = 3, addTime = 9, title = "a", url = "https://a.example/", isFavor = 1).newBuilder().build()
        assertEquals(listOf(-1L, 3L, 9L), listOf(built.markId, built.clientId, built.addTime))
        assertEquals(listOf("a", "", true, false), listOf(built.title, built.userTitle, built.isCollected, built.processFinished))
        // Stored data wins over the fields, but isFavor always overrides.
        val stored = MarkerEntity(id = 3, addTime = 9, title = "changed", isFavor = 0, data = item.toByteArray()).newBuilder().build()
        // Here the title "T" and the markId 42 come from the stored item, although the field says
        // "changed". isFavor 0 still turns isCollected false.
        assertEquals(listOf("T", 42L, false), listOf(stored.title, stored.markId, stored.isCollected))
    }

    @Test
    fun tagAndNoteProtobufRules() {
        // Without a clientId, both the local id and remoteId become the category id 42.
        val tag = TagEntity.create(Message.MarkCategory.newBuilder().setCategoryId(42).setName("n").setSequence(2).build())
        assertEquals(TagEntity(42, "n", 0, 42, 0, 2), tag)
        assertEquals(5L, TagEntity.create(Message.MarkCategory.newBuilder().setCategoryId(42).setClientId(5).build()).id)
        // newBuilder sends the local id 5 as categoryId, not remoteId 42.
        assertEquals(5L, TagEntity(id = 5, remoteId = 42, markCount = 3).newBuilder().categoryId)

        val note = NoteEntity(id = 1, markId = 2, mid = 30, remoteId = 4, range = "r", highlightContent = "h",
            noteContent = "n", addTime = 5, isOriginal = true)
        // A note's message carries remoteId 4 as id and the local id 1 as clientId. markId 2 fills
        // both markId and clientMarkId, and create maps the message back to an equal note.
        val item = note.newBuilder().build()
        assertEquals(listOf(4L, 1L, 2L, 2L), listOf(item.id, item.clientId, item.markId, item.clientMarkId))
        assertEquals(note, NoteEntity.create(item))
    }

    /**
     * The parcel is rewound to position 0 so that the creator reads from the start. It is recycled
     * once the copy exists.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun parcelRoundTripsAndMids() {
        val marker = MarkerEntity(7, 1, 1, 9, byteArrayOf(3), 100, "s", "h", 42, "t", "u", "c", "ut", true, "site", true, 2)
        val back = roundTrip(marker, MarkerEntity.CREATOR)
        // Byte arrays print as identity hashes, so data is cut from both strings and compared
        // separately with assertArrayEquals.
        assertEquals(marker.toString().replace(Regex("data=\\[B@\\w+"), ""), back.toString().replace(Regex("data=\\[B@\\w+"), ""))
        assertArrayEquals(byteArrayOf(3), back.data)
        val note = NoteEntity(1, 2, 30, 4, "r", "h", "n", 5, false)
        assertEquals(note, roundTrip(note, NoteEntity.CREATOR))
        val tag = TagEntity(1, "n", 2, 3, 4, 5, 6)
        assertEquals(tag, roundTrip(tag, TagEntity.CREATOR))
        val message = SyncMessage(1, 2, byteArrayOf(9))
        assertEquals(message, roundTrip(message, SyncMessage.CREATOR))
        assertEquals(MarkerTagRelation(1, 2, 3), roundTrip(MarkerTagRelation(1, 2, 3), MarkerTagRelation.CREATOR))

        // The page mid 42 maps to 420 when the note is original and to 421 when it is not, and
        // both map back to 42.
        assertEquals(420L, NoteEntityKt.getRealMid(42, true))
        assertEquals(421L, NoteEntityKt.getRealMid(42, false))
        assertEquals(listOf(42L, 42L), listOf(NoteEntityKt.getWebMid(420), NoteEntityKt.getWebMid(421)))
    }
}
