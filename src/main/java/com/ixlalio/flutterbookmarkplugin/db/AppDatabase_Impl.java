/*
 * Implements the abstract database class by wiring a five-table SQLite schema into Room.
 * createOpenHelper builds an open helper whose delegate creates the tables, drops them on
 * destructive migration, relays create and open events to registered callbacks, and checks each
 * table's live layout against the expected one. createInvalidationTracker lists the same tables
 * for change tracking, and clearAllTables empties them in one transaction. The five DAO accessors
 * each build their DAO once, on first call, and then hand back the cached instance.
 */
package com.ixlalio.flutterbookmarkplugin.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import bookmark.plugin.data.dao.MarkerDao;
import bookmark.plugin.data.dao.MarkerDao_Impl;
import bookmark.plugin.data.dao.MarkerTagRelationDao;
import bookmark.plugin.data.dao.MarkerTagRelationDao_Impl;
import bookmark.plugin.data.dao.NoteDao;
import bookmark.plugin.data.dao.NoteDao_Impl;
import bookmark.plugin.data.dao.SyncMessageDao;
import bookmark.plugin.data.dao.SyncMessageDao_Impl;
import bookmark.plugin.data.dao.TagDao;
import bookmark.plugin.data.dao.TagDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete Room database: each DAO field starts null and is filled by its accessor on first use,
 * after which that same instance is returned for the life of this object.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so a thread that reads a non-null value outside the lock in markerDao also sees a
     * fully constructed DAO; the same holds for the four fields below.
     */
    public volatile MarkerDao markerDao;

    public volatile MarkerTagRelationDao markerTagRelationDao;

    public volatile NoteDao noteDao;

    public volatile TagDao tagDao;

    public volatile SyncMessageDao syncMessageDao;

    /**
     * Builds the helper that Room opens the database file through: the delegate below holds the
     * schema at version 3, and the configuration's factory creates the helper from the context,
     * the file name and the callback that wraps that delegate.
     */
    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The identity hash passed after this callback must equal the one inserted into
        // room_master_table in createAllTables. A schema change means updating both strings and the expected
        // layouts in onValidateSchema.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            // Called when the file is new: creates the five data tables and room_master_table,
            // then stores the identity hash; IF NOT EXISTS lets a rerun skip tables already
            // present instead of failing.
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // marker, tag and note take their ids from an INTEGER PRIMARY KEY without
                // AUTOINCREMENT, while markerTagRelation and syncMessage below use AUTOINCREMENT,
                // so in those two tables SQLite never reuses an id, even after the row with the
                // highest id is deleted.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `marker` (`id` INTEGER NOT NULL, `state` INTEGER NOT NULL, `isFavor` INTEGER NOT NULL, `addTime` INTEGER NOT NULL, `data` BLOB, `scrollY` INTEGER NOT NULL, `shortDesc` TEXT, `html` TEXT, `remoteId` INTEGER NOT NULL, `title` TEXT, `url` TEXT, `coverUrl` TEXT, `userTitle` TEXT, `isParsed` INTEGER NOT NULL, `siteName` TEXT, `isCache` INTEGER NOT NULL, `processFinished` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `tag` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `addTime` INTEGER NOT NULL, `remoteId` INTEGER NOT NULL, `type` INTEGER NOT NULL, `sequence` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `markerTagRelation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `markerId` INTEGER NOT NULL, `tagId` INTEGER NOT NULL)");
                // The unique index lets each (markerId, tagId) pair appear at most once; inserting
                // marker 5 with tag 2 a second time violates it rather than adding a duplicate
                // link.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_markerTagRelation_markerId_tagId` ON `markerTagRelation` (`markerId`, `tagId`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `note` (`id` INTEGER NOT NULL, `markId` INTEGER NOT NULL, `mid` INTEGER NOT NULL, `remoteId` INTEGER NOT NULL, `range` TEXT NOT NULL, `highlightContent` TEXT NOT NULL, `noteContent` TEXT NOT NULL, `addTime` INTEGER NOT NULL, `isOriginal` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // Likewise allows at most one note per (markId, mid) pair.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_note_markId_mid` ON `note` (`markId`, `mid`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `syncMessage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createTime` INTEGER NOT NULL, `data` BLOB)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row at id 42, so writing the hash again
                // overwrites that row instead of failing on the primary key.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e3287b638a90d2f8207ed18de5a831f4')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops only the five data tables, leaving room_master_table in place. All drops
                // finish before the items in mCallbacks are called.
                _db.execSQL("DROP TABLE IF EXISTS `marker`");
                _db.execSQL("DROP TABLE IF EXISTS `tag`");
                _db.execSQL("DROP TABLE IF EXISTS `markerTagRelation`");
                _db.execSQL("DROP TABLE IF EXISTS `note`");
                _db.execSQL("DROP TABLE IF EXISTS `syncMessage`");
                // mCallbacks is null when no callbacks were registered, so each relay loop checks
                // it first; the loop reads the size once before iterating.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            // Relays creation to registered callbacks; the tables already exist by this point, so
            // a callback can write rows into them.
            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            // mDatabase must be set before the invalidation tracker is initialised on the same
            // connection, and both happen before the callbacks run, so callbacks see a database
            // that Room already treats as open.
            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // No steps are needed before migrations run.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            // Runs after migrations; none of the five tables here is a full-text table, and DBUtil
            // clears any FTS sync triggers left in the file.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Checks the tables in the order marker, tag, markerTagRelation, note, syncMessage and
            // returns on the first mismatch, naming the table, its entity class, and both the
            // expected and found layouts; tables after a failing one are not checked.
            // TableInfo.read builds the found side from the live database.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // The expected marker layout must mirror its CREATE statement in createAllTables column by
                // column; 17 is its column count. The third argument is true exactly where that
                // statement says NOT NULL, and only id gets 1 in the fourth, matching its PRIMARY
                // KEY.
                final HashMap<String, TableInfo.Column> _columnsMarker = new HashMap<String, TableInfo.Column>(17);
                // Arguments are the name, SQL type, not-null flag, position in the primary key (0
                // outside it) and default value, which is null for every column here.
                _columnsMarker.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsMarker.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("isFavor", new TableInfo.Column("isFavor", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("addTime", new TableInfo.Column("addTime", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("data", new TableInfo.Column("data", "BLOB", false, 0, null, 1));
                _columnsMarker.put("scrollY", new TableInfo.Column("scrollY", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("shortDesc", new TableInfo.Column("shortDesc", "TEXT", false, 0, null, 1));
                _columnsMarker.put("html", new TableInfo.Column("html", "TEXT", false, 0, null, 1));
                _columnsMarker.put("remoteId", new TableInfo.Column("remoteId", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                _columnsMarker.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, 1));
                _columnsMarker.put("coverUrl", new TableInfo.Column("coverUrl", "TEXT", false, 0, null, 1));
                _columnsMarker.put("userTitle", new TableInfo.Column("userTitle", "TEXT", false, 0, null, 1));
                _columnsMarker.put("isParsed", new TableInfo.Column("isParsed", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("siteName", new TableInfo.Column("siteName", "TEXT", false, 0, null, 1));
                _columnsMarker.put("isCache", new TableInfo.Column("isCache", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("processFinished", new TableInfo.Column("processFinished", "INTEGER", true, 0, null, 1));
                // Empty sets: the expected marker layout has no foreign keys and no indices.
                final HashSet<TableInfo.ForeignKey> _foreignKeysMarker = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMarker = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMarker = new TableInfo("marker", _columnsMarker, _foreignKeysMarker, _indicesMarker);
                final TableInfo _existingMarker = TableInfo.read(_db, "marker");
                // equals compares columns, foreign keys and indices together, so a missing column,
                // a changed type or a changed nullability on the live table makes validation fail
                // here.
                if (!_infoMarker.equals(_existingMarker)) {
                    return new RoomOpenHelper.ValidationResult(false, "marker(com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity).\n"
                            + " Expected:\n" + _infoMarker + "\n"
                            + " Found:\n" + _existingMarker);
                }
                // tag: six columns, every one NOT NULL, with id alone as the primary key.
                final HashMap<String, TableInfo.Column> _columnsTag = new HashMap<String, TableInfo.Column>(6);
                _columnsTag.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsTag.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsTag.put("addTime", new TableInfo.Column("addTime", "INTEGER", true, 0, null, 1));
                _columnsTag.put("remoteId", new TableInfo.Column("remoteId", "INTEGER", true, 0, null, 1));
                _columnsTag.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                _columnsTag.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTag = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTag = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoTag = new TableInfo("tag", _columnsTag, _foreignKeysTag, _indicesTag);
                final TableInfo _existingTag = TableInfo.read(_db, "tag");
                if (!_infoTag.equals(_existingTag)) {
                    return new RoomOpenHelper.ValidationResult(false, "tag(com.ixlalio.flutterbookmarkplugin.entity.TagEntity).\n"
                            + " Expected:\n" + _infoTag + "\n"
                            + " Found:\n" + _existingTag);
                }
                // markerTagRelation: three NOT NULL columns, plus the unique pair index below.
                final HashMap<String, TableInfo.Column> _columnsMarkerTagRelation = new HashMap<String, TableInfo.Column>(3);
                _columnsMarkerTagRelation.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsMarkerTagRelation.put("markerId", new TableInfo.Column("markerId", "INTEGER", true, 0, null, 1));
                _columnsMarkerTagRelation.put("tagId", new TableInfo.Column("tagId", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMarkerTagRelation = new HashSet<TableInfo.ForeignKey>(0);
                // Index name, uniqueness and column order repeat the CREATE INDEX statement in
                // createAllTables.
                final HashSet<TableInfo.Index> _indicesMarkerTagRelation = new HashSet<TableInfo.Index>(1);
                _indicesMarkerTagRelation.add(new TableInfo.Index("index_markerTagRelation_markerId_tagId", true, Arrays.asList("markerId", "tagId")));
                final TableInfo _infoMarkerTagRelation = new TableInfo("markerTagRelation", _columnsMarkerTagRelation, _foreignKeysMarkerTagRelation, _indicesMarkerTagRelation);
                final TableInfo _existingMarkerTagRelation = TableInfo.read(_db, "markerTagRelation");
                if (!_infoMarkerTagRelation.equals(_existingMarkerTagRelation)) {
                    return new RoomOpenHelper.ValidationResult(false, "markerTagRelation(com.ixlalio.flutterbookmarkplugin.entity.MarkerTagRelation).\n"
                            + " Expected:\n" + _infoMarkerTagRelation + "\n"
                            + " Found:\n" + _existingMarkerTagRelation);
                }
                // note: nine columns, all NOT NULL, so range and the two content strings can never
                // be null.
                final HashMap<String, TableInfo.Column> _columnsNote = new HashMap<String, TableInfo.Column>(9);
                _columnsNote.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsNote.put("markId", new TableInfo.Column("markId", "INTEGER", true, 0, null, 1));
                _columnsNote.put("mid", new TableInfo.Column("mid", "INTEGER", true, 0, null, 1));
                _columnsNote.put("remoteId", new TableInfo.Column("remoteId", "INTEGER", true, 0, null, 1));
                _columnsNote.put("range", new TableInfo.Column("range", "TEXT", true, 0, null, 1));
                _columnsNote.put("highlightContent", new TableInfo.Column("highlightContent", "TEXT", true, 0, null, 1));
                _columnsNote.put("noteContent", new TableInfo.Column("noteContent", "TEXT", true, 0, null, 1));
                _columnsNote.put("addTime", new TableInfo.Column("addTime", "INTEGER", true, 0, null, 1));
                _columnsNote.put("isOriginal", new TableInfo.Column("isOriginal", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysNote = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesNote = new HashSet<TableInfo.Index>(1);
                // Repeats the unique (markId, mid) index from createAllTables with the same name and column
                // order.
                _indicesNote.add(new TableInfo.Index("index_note_markId_mid", true, Arrays.asList("markId", "mid")));
                final TableInfo _infoNote = new TableInfo("note", _columnsNote, _foreignKeysNote, _indicesNote);
                final TableInfo _existingNote = TableInfo.read(_db, "note");
                if (!_infoNote.equals(_existingNote)) {
                    return new RoomOpenHelper.ValidationResult(false, "note(com.ixlalio.flutterbookmarkplugin.entity.NoteEntity).\n"
                            + " Expected:\n" + _infoNote + "\n"
                            + " Found:\n" + _existingNote);
                }
                // syncMessage: only data may be null.
                final HashMap<String, TableInfo.Column> _columnsSyncMessage = new HashMap<String, TableInfo.Column>(3);
                _columnsSyncMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsSyncMessage.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, 1));
                _columnsSyncMessage.put("data", new TableInfo.Column("data", "BLOB", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSyncMessage = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSyncMessage = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSyncMessage = new TableInfo("syncMessage", _columnsSyncMessage, _foreignKeysSyncMessage, _indicesSyncMessage);
                final TableInfo _existingSyncMessage = TableInfo.read(_db, "syncMessage");
                if (!_infoSyncMessage.equals(_existingSyncMessage)) {
                    return new RoomOpenHelper.ValidationResult(false, "syncMessage(com.ixlalio.flutterbookmarkplugin.entity.SyncMessage).\n"
                            + " Expected:\n" + _infoSyncMessage + "\n"
                            + " Found:\n" + _existingSyncMessage);
                }
                // Reached only when all five tables match.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "e3287b638a90d2f8207ed18de5a831f4", "c98c1557d36a9748112fe193e191a784");
        // configuration.name names the database file, and the callback routes create, open and
        // migrate events to _openCallback.
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfigBuilder.name(configuration.name);
        _sqliteConfigBuilder.callback(_openCallback);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Names the same five tables created in createAllTables. Both maps are empty because the schema
        // defines no shadow tables and no views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "marker", "tag", "markerTagRelation", "note", "syncMessage");
    }

    /**
     * Deletes every row of the five tables but keeps their structure; room_master_table is not
     * touched.
     */
    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, unless the database was built to allow
        // main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All five deletes commit together; if one throws, the finally block ends the
            // transaction without it being marked successful, and none of the deletes are kept.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `marker`");
            _db.execSQL("DELETE FROM `tag`");
            _db.execSQL("DELETE FROM `markerTagRelation`");
            _db.execSQL("DELETE FROM `note`");
            _db.execSQL("DELETE FROM `syncMessage`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs first so the checkpoint and VACUUM see the committed deletes;
            // the FULL checkpoint copies the write-ahead log's contents into the main file.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while the caller still
            // holds an outer one; otherwise it rebuilds the file to give back the freed space.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Double-checked lazy creation: the unlocked read returns the cached DAO cheaply, and the
     * second null check under the lock stops two threads racing on first use from building two
     * instances, because the thread that enters second finds the field already set.
     */
    @Override
    public MarkerDao markerDao() {
        if (markerDao != null) {
            return markerDao;
        } else {
            synchronized(this) {
                if(markerDao == null) {
                    markerDao = new MarkerDao_Impl(this);
                }
                return markerDao;
            }
        }
    }

    /**
     * Same once-only, lazy creation as markerDao.
     */
    @Override
    public MarkerTagRelationDao markerTagRelationDao() {
        if (markerTagRelationDao != null) {
            return markerTagRelationDao;
        } else {
            synchronized(this) {
                if(markerTagRelationDao == null) {
                    markerTagRelationDao = new MarkerTagRelationDao_Impl(this);
                }
                return markerTagRelationDao;
            }
        }
    }

    /**
     * Same pattern as markerDao, for the tag DAO.
     */
    @Override
    public TagDao tagDao() {
        if (tagDao != null) {
            return tagDao;
        } else {
            synchronized(this) {
                if(tagDao == null) {
                    tagDao = new TagDao_Impl(this);
                }
                return tagDao;
            }
        }
    }

    /**
     * Same pattern as markerDao, for the note DAO.
     */
    @Override
    public NoteDao noteDao() {
        if (noteDao != null) {
            return noteDao;
        } else {
            synchronized(this) {
                if(noteDao == null) {
                    noteDao = new NoteDao_Impl(this);
                }
                return noteDao;
            }
        }
    }

    /**
     * Same pattern as markerDao, for the sync message DAO.
     */
    @Override
    public SyncMessageDao syncMessageDao() {
        if (syncMessageDao != null) {
            return syncMessageDao;
        } else {
            synchronized(this) {
                if(syncMessageDao == null) {
                    syncMessageDao = new SyncMessageDao_Impl(this);
                }
                return syncMessageDao;
            }
        }
    }
}
