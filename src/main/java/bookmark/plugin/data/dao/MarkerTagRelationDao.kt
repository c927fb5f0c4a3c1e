/*
 * Links markers to tags through the markerTagRelation table. findTags joins that table to tag and
 * reuses TagDao_Impl.read, so a tag row maps the same way here as in TagDao.
 */
package bookmark.plugin.data.dao

import android.content.ContentValues
import androidx.room.RoomDatabase
import com.ixlalio.flutterbookmarkplugin.entity.MarkerTagRelation
import com.ixlalio.flutterbookmarkplugin.entity.TagEntity

interface MarkerTagRelationDao {
    /** Stores the relation; a pair of marker and tag that is already stored is left as it is (returns -1). */
    fun insert(relation: MarkerTagRelation): Long

    /** The tags of a marker. */
    fun findTags(markerId: Long): List<TagEntity>

    fun deleteByMarker(markerId: Long): Int
}

class MarkerTagRelationDao_Impl(private val db: RoomDatabase) : MarkerTagRelationDao {
    /**
     * IGNORE skips a row that would break a table constraint instead of failing.
     */
    override fun insert(relation: MarkerTagRelation) = db.insert("markerTagRelation", IGNORE, ContentValues().apply {
        if (relation.id != 0L) put("id", relation.id)
        put("markerId", relation.markerId)
        put("tagId", relation.tagId)
    })

    /**
     * Ordered by relation id, so the tags come in the order they were linked.
     */
    override fun findTags(markerId: Long) = db.rows(
        "SELECT tag.* FROM tag JOIN markerTagRelation r ON r.tagId = tag.id WHERE r.markerId = ? ORDER BY r.id",
        markerId, map = TagDao_Impl::read
    )

    /**
     * Returns how many links were removed; the tags themselves stay.
     */
    override fun deleteByMarker(markerId: Long) = db.writable.delete("markerTagRelation", "markerId = ?", arrayOf(markerId))
}
