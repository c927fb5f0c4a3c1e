/*
 * Stores tags in the tag table; the companion's read is shared with MarkerTagRelationDao so both
 * map tag rows alike.
 */
package bookmark.plugin.data.dao

import android.content.ContentValues
import android.database.Cursor
import androidx.room.RoomDatabase
import com.ixlalio.flutterbookmarkplugin.entity.TagEntity

interface TagDao {
    /** Every tag, by sequence, then by the order they were added. */
    fun getAll(): List<TagEntity>

    /** Stores the tag (id 0 lets SQLite pick it) and returns its row id. */
    fun insert(tag: TagEntity): Long
}

class TagDao_Impl(private val db: RoomDatabase) : TagDao {
    /**
     * Highest sequence first, then the oldest addTime, then the lowest id.
     */
    override fun getAll() = db.rows("SELECT * FROM tag ORDER BY sequence DESC, addTime, id", map = ::read)

    /**
     * REPLACE overwrites a stored tag that has the same id.
     */
    override fun insert(tag: TagEntity) = db.insert("tag", REPLACE, ContentValues().apply {
        if (tag.id != 0L) put("id", tag.id)
        put("name", tag.name)
        put("addTime", tag.addTime)
        put("remoteId", tag.remoteId)
        put("type", tag.type)
        put("sequence", tag.sequence)
    })

    companion object {
        // A NULL name becomes an empty string.
        internal fun read(c: Cursor) = TagEntity(
            c.long("id"), c.text("name") ?: "", c.long("addTime"), c.long("remoteId"), c.int("type"), c.int("sequence")
        )
    }
}
