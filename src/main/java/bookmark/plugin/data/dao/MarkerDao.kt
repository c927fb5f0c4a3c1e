/*
 * Stores markers in the marker table with hand-written SQL. MarkerDao_Impl maps each MarkerEntity
 * field to a column by name in values and back in read, so both must change together when a column
 * is added. findAll selects by comparing processFinished with MarkerEntity.STATE_PROCESS_FINISHED,
 * bound as an argument.
 */
package bookmark.plugin.data.dao

import android.content.ContentValues
import android.database.Cursor
import androidx.room.RoomDatabase
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity

interface MarkerDao {
    /** The markers the server has not finished processing (processFinished below STATE_PROCESS_FINISHED). */
    fun findAll(): List<MarkerEntity>

    /** Every marker, the newest first. */
    fun getAll(): List<MarkerEntity>

    fun findById(id: Long): MarkerEntity?

    /** Stores the marker, replacing one with the same id; id 0 lets SQLite pick it. Returns the row id. */
    fun insert(marker: MarkerEntity): Long

    fun update(marker: MarkerEntity): Int

    fun delete(id: Long): Int
}

class MarkerDao_Impl(private val db: RoomDatabase) : MarkerDao {
    override fun findAll() = db.rows("SELECT * FROM marker WHERE processFinished < ?", MarkerEntity.STATE_PROCESS_FINISHED, map = ::read)

    /**
     * Markers with equal addTime come with the higher id first.
     */
    override fun getAll() = db.rows("SELECT * FROM marker ORDER BY addTime DESC, id DESC", map = ::read)

    override fun findById(id: Long) = db.rows("SELECT * FROM marker WHERE id = ?", id, map = ::read).firstOrNull()

    /**
     * With REPLACE, a stored row with the same id is deleted and the new one inserted, so the
     * whole row is overwritten.
     */
    override fun insert(marker: MarkerEntity) = db.insert("marker", REPLACE, values(marker))

    /**
     * Matches by id, so a marker whose id is still 0 updates nothing and 0 comes back; REPLACE
     * applies if the new values clash with another row's constraint.
     */
    override fun update(marker: MarkerEntity) = db.writable.update("marker", REPLACE, values(marker), "id = ?", arrayOf(marker.id))

    override fun delete(id: Long) = db.writable.delete("marker", "id = ?", arrayOf(id))

    /**
     * Every column but id always goes in; Booleans such as isParsed and isCache are stored by
     * SQLite as 1 or 0, which read turns back with != 0.
     */
    private fun values(m: MarkerEntity) = ContentValues().apply {
        if (m.id != 0L) put("id", m.id)
        put("state", m.state)
        put("isFavor", m.isFavor)
        put("addTime", m.addTime)
        put("data", m.data)
        put("scrollY", m.scrollY)
        put("shortDesc", m.shortDesc)
        put("html", m.html)
        put("remoteId", m.remoteId)
        put("title", m.title)
        put("url", m.url)
        put("coverUrl", m.coverUrl)
        put("userTitle", m.userTitle)
        put("isParsed", m.isParsed)
        put("siteName", m.siteName)
        put("isCache", m.isCache)
        put("processFinished", m.processFinished)
    }

    /**
     * The arguments are positional and must follow MarkerEntity's constructor order; the columns
     * are found by name, so the table's column order does not matter.
     */
    private fun read(c: Cursor) = MarkerEntity(
        c.long("id"), c.int("state"), c.int("isFavor"), c.long("addTime"), c.blob("data"), c.int("scrollY"),
        c.text("shortDesc"), c.text("html"), c.long("remoteId"), c.text("title"), c.text("url"), c.text("coverUrl"),
        c.text("userTitle"), c.int("isParsed") != 0, c.text("siteName"), c.int("isCache") != 0, c.int("processFinished")
    )
}
