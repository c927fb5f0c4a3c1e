/*
 * Gives the DAO classes raw SQL helpers on RoomDatabase. Queries and inserts go through the open
 * helper's writable database with their arguments bound. The Cursor extensions read a column by
 * name and throw when the column is absent.
 */
package bookmark.plugin.data.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/** The DAOs read and write through the database's open helper, with values bound as arguments. */
internal val RoomDatabase.writable: SupportSQLiteDatabase
    get() = openHelper.writableDatabase

/**
 * Reads rows until the cursor runs out, then closes it; a mapper that returns null ends the list
 * at that row.
 */
internal fun <T> RoomDatabase.rows(sql: String, vararg args: Any?, map: (Cursor) -> T): List<T> =
    writable.query(sql, args).use { c -> generateSequence { if (c.moveToNext()) map(c) else null }.toList() }

/**
 * Returns the new row id, or -1 when IGNORE skipped a conflicting row.
 */
internal fun RoomDatabase.insert(table: String, conflict: Int, values: ContentValues): Long =
    writable.insert(table, conflict, values)

internal const val REPLACE = SQLiteDatabase.CONFLICT_REPLACE
internal const val IGNORE = SQLiteDatabase.CONFLICT_IGNORE

internal fun Cursor.long(name: String) = getLong(getColumnIndexOrThrow(name))
internal fun Cursor.int(name: String) = getInt(getColumnIndexOrThrow(name))
/**
 * text and blob give null for an SQL NULL instead of reading it.
 */
internal fun Cursor.text(name: String): String? = getColumnIndexOrThrow(name).let { if (isNull(it)) null else getString(it) }
internal fun Cursor.blob(name: String): ByteArray? = getColumnIndexOrThrow(name).let { if (isNull(it)) null else getBlob(it) }

/** "?,?,?" for n values, for an IN (...) list. */
internal fun placeholders(n: Int) = List(n) { "?" }.joinToString(",")
