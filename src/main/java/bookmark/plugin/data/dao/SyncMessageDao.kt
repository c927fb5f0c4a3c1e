/*
 * Queues sync messages in the syncMessage table as blobs. getAll returns them lowest id first, and
 * deleteByIds removes a handled batch.
 */
package bookmark.plugin.data.dao

import android.content.ContentValues
import androidx.room.RoomDatabase
import com.ixlalio.flutterbookmarkplugin.entity.SyncMessage

interface SyncMessageDao {
    /** Stores the message and returns its new row id. */
    fun insert(message: SyncMessage): Long

    fun getAll(): List<SyncMessage>

    fun deleteByIds(ids: List<Long>): Int
}

class SyncMessageDao_Impl(private val db: RoomDatabase) : SyncMessageDao {
    override fun insert(message: SyncMessage): Long = db.insert("syncMessage", REPLACE, ContentValues().apply {
        if (message.id != 0L) put("id", message.id)
        put("createTime", message.createTime)
        put("data", message.data)
    })

    override fun getAll(): List<SyncMessage> = db.rows("SELECT * FROM syncMessage ORDER BY id") {
        SyncMessage(it.long("id"), it.long("createTime"), it.blob("data"))
    }

    /**
     * An empty list returns 0 without a query, since IN () is not valid SQL; ids [3, 7] become id
     * IN (?,?) with 3 and 7 bound.
     */
    override fun deleteByIds(ids: List<Long>): Int =
        if (ids.isEmpty()) 0 else db.writable.delete("syncMessage", "id IN (${placeholders(ids.size)})", ids.toTypedArray())
}
