/*
 * Keeps highlight notes in the note table, looked up by markId and mid rather than by row id.
 * find, updateNote and delete all match that pair, and findByMarker also filters on isOriginal,
 * stored as 1 or 0. read turns NULL text columns into empty strings, so a NoteEntity from here
 * never holds a null range or content.
 */
package bookmark.plugin.data.dao

import android.content.ContentValues
import android.database.Cursor
import androidx.room.RoomDatabase
import com.ixlalio.flutterbookmarkplugin.entity.NoteEntity

interface NoteDao {
    /** Stores the note; one already stored for the same markId and mid is replaced. Returns the row id. */
    fun insert(note: NoteEntity): Long

    /** A marker's notes of one mode (the original page or the text mode), in the order they were added. */
    fun findByMarker(markId: Long, isOriginal: Boolean): List<NoteEntity>

    fun find(markId: Long, mid: Long): NoteEntity?

    fun updateNote(markId: Long, mid: Long, noteContent: String): Int

    fun delete(markId: Long, mid: Long): Int

    fun deleteByMarker(markId: Long): Int
}

class NoteDao_Impl(private val db: RoomDatabase) : NoteDao {
    /**
     * REPLACE deletes any stored row the new one clashes with on a constraint, then inserts.
     */
    override fun insert(note: NoteEntity) = db.insert("note", REPLACE, ContentValues().apply {
        if (note.id != 0L) put("id", note.id)
        put("markId", note.markId)
        put("mid", note.mid)
        put("remoteId", note.remoteId)
        put("range", note.range)
        put("highlightContent", note.highlightContent)
        put("noteContent", note.noteContent)
        put("addTime", note.addTime)
        put("isOriginal", note.isOriginal)
    })

    /**
     * isOriginal is bound as 1 or 0 to match how the Boolean was stored; notes with equal addTime
     * come in id order.
     */
    override fun findByMarker(markId: Long, isOriginal: Boolean) =
        db.rows("SELECT * FROM note WHERE markId = ? AND isOriginal = ? ORDER BY addTime, id", markId, if (isOriginal) 1 else 0, map = ::read)

    override fun find(markId: Long, mid: Long) =
        db.rows("SELECT * FROM note WHERE markId = ? AND mid = ?", markId, mid, map = ::read).firstOrNull()

    /**
     * Only noteContent changes; returns the number of rows matched, 0 when no note has that pair.
     */
    override fun updateNote(markId: Long, mid: Long, noteContent: String) = db.writable.update(
        "note", REPLACE, ContentValues().apply { put("noteContent", noteContent) }, "markId = ? AND mid = ?", arrayOf(markId, mid)
    )

    override fun delete(markId: Long, mid: Long) = db.writable.delete("note", "markId = ? AND mid = ?", arrayOf(markId, mid))

    /**
     * Removes every note of the marker, in both modes.
     */
    override fun deleteByMarker(markId: Long) = db.writable.delete("note", "markId = ?", arrayOf(markId))

    private fun read(c: Cursor) = NoteEntity(
        c.long("id"), c.long("markId"), c.long("mid"), c.long("remoteId"), c.text("range") ?: "",
        c.text("highlightContent") ?: "", c.text("noteContent") ?: "", c.long("addTime"), c.int("isOriginal") != 0
    )
}
