package com.ixlalio.flutterbookmarkplugin.db;

import e.r.l_2;
import e.r.t.f_2;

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
 * Concrete database that creates and checks the five-table schema, can empty it, and hands out one
 * lazily built DAO per table group.
 */
public final class AppDatabase_Impl extends AppDatabase {
    public volatile MarkerDao markerDao;

    public volatile MarkerTagRelationDao markerTagRelationDao;

    public volatile NoteDao noteDao;

    public volatile TagDao tagDao;

    public volatile SyncMessageDao syncMessageDao;

    @Override
    public e.t.a.c g(e.r.a configuration) {
        // The identity hash passed after this callback must equal the one inserted into
        // room_master_table in a(). A schema change means updating both strings and the expected
        // layouts in g().
        final l_2 _openCallback = new l_2(configuration, new l_2.a(3) {
            @Override
            public void a(e.t.a.b _db) {
                // Creates the whole schema. IF NOT EXISTS lets this run against a file that
                // already holds some of these tables.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `marker` (`id` INTEGER NOT NULL, `state` INTEGER NOT NULL, `isFavor` INTEGER NOT NULL, `addTime` INTEGER NOT NULL, `data` BLOB, `scrollY` INTEGER NOT NULL, `shortDesc` TEXT, `html` TEXT, `remoteId` INTEGER NOT NULL, `title` TEXT, `url` TEXT, `coverUrl` TEXT, `userTitle` TEXT, `isParsed` INTEGER NOT NULL, `siteName` TEXT, `isCache` INTEGER NOT NULL, `processFinished` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `tag` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `addTime` INTEGER NOT NULL, `remoteId` INTEGER NOT NULL, `type` INTEGER NOT NULL, `sequence` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // With AUTOINCREMENT, ids in this table and syncMessage are never reused after
                // deletes, unlike the plain INTEGER keys of marker, tag and note.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `markerTagRelation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `markerId` INTEGER NOT NULL, `tagId` INTEGER NOT NULL)");
                // At most one relation row per marker and tag pair; a duplicate pair violates this
                // index.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_markerTagRelation_markerId_tagId` ON `markerTagRelation` (`markerId`, `tagId`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `note` (`id` INTEGER NOT NULL, `markId` INTEGER NOT NULL, `mid` INTEGER NOT NULL, `remoteId` INTEGER NOT NULL, `range` TEXT NOT NULL, `highlightContent` TEXT NOT NULL, `noteContent` TEXT NOT NULL, `addTime` INTEGER NOT NULL, `isOriginal` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // At most one note per (markId, mid) pair.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_note_markId_mid` ON `note` (`markId`, `mid`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `syncMessage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createTime` INTEGER NOT NULL, `data` BLOB)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id keeps this a single row, and INSERT OR REPLACE overwrites it
                // instead of failing when the row already exists.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e3287b638a90d2f8207ed18de5a831f4')");
            }

            @Override
            public void b(e.t.a.b _db) {
                // Drops only the five data tables, leaving room_master_table in place. All drops
                // finish before the items in h are called.
                _db.execSQL("DROP TABLE IF EXISTS `marker`");
                _db.execSQL("DROP TABLE IF EXISTS `tag`");
                _db.execSQL("DROP TABLE IF EXISTS `markerTagRelation`");
                _db.execSQL("DROP TABLE IF EXISTS `note`");
                _db.execSQL("DROP TABLE IF EXISTS `syncMessage`");
                if (h != null) {
                    for (int _i = 0, _size = h.size(); _i < _size; _i++) {
                        h.get(_i).b(_db);
                    }
                }
            }

            @Override
            public void c(e.t.a.b _db) {
                if (h != null) {
                    for (int _i = 0, _size = h.size(); _i < _size; _i++) {
                        h.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void d(e.t.a.b _db) {
                a_4 = _db;
                p(_db);
                if (h != null) {
                    for (int _i = 0, _size = h.size(); _i < _size; _i++) {
                        h.get(_i).c(_db);
                    }
                }
            }

            @Override
            public void e(e.t.a.b _db) {
            }

            @Override
            public void f(e.t.a.b _db) {
                e.r.t.c.a(_db);
            }

            @Override
            public l_2.b g(e.t.a.b _db) {
                // The expected marker layout must mirror its CREATE statement in a() column by
                // column; 17 is its column count. The third argument is true exactly where that
                // statement says NOT NULL, and only id gets 1 in the fourth, matching its PRIMARY
                // KEY.
                final HashMap<String, f_2.a> _columnsMarker = new HashMap<String, f_2.a>(17);
                _columnsMarker.put("id", new f_2.a("id", "INTEGER", true, 1, null, 1));
                _columnsMarker.put("state", new f_2.a("state", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("isFavor", new f_2.a("isFavor", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("addTime", new f_2.a("addTime", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("data", new f_2.a("data", "BLOB", false, 0, null, 1));
                _columnsMarker.put("scrollY", new f_2.a("scrollY", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("shortDesc", new f_2.a("shortDesc", "TEXT", false, 0, null, 1));
                _columnsMarker.put("html", new f_2.a("html", "TEXT", false, 0, null, 1));
                _columnsMarker.put("remoteId", new f_2.a("remoteId", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("title", new f_2.a("title", "TEXT", false, 0, null, 1));
                _columnsMarker.put("url", new f_2.a("url", "TEXT", false, 0, null, 1));
                _columnsMarker.put("coverUrl", new f_2.a("coverUrl", "TEXT", false, 0, null, 1));
                _columnsMarker.put("userTitle", new f_2.a("userTitle", "TEXT", false, 0, null, 1));
                _columnsMarker.put("isParsed", new f_2.a("isParsed", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("siteName", new f_2.a("siteName", "TEXT", false, 0, null, 1));
                _columnsMarker.put("isCache", new f_2.a("isCache", "INTEGER", true, 0, null, 1));
                _columnsMarker.put("processFinished", new f_2.a("processFinished", "INTEGER", true, 0, null, 1));
                final HashSet<f_2.b> _foreignKeysMarker = new HashSet<f_2.b>(0);
                final HashSet<f_2.d_2> _indicesMarker = new HashSet<f_2.d_2>(0);
                final f_2 _infoMarker = new f_2("marker", _columnsMarker, _foreignKeysMarker, _indicesMarker);
                final f_2 _existingMarker = f_2.a(_db, "marker");
                // Checking stops at the first table that differs, so later tables go unchecked.
                // The message names the table, its entity class and both layouts.
                if (!_infoMarker.equals(_existingMarker)) {
                    return new l_2.b(false, "marker(com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity).\n"
                            + " Expected:\n" + _infoMarker + "\n"
                            + " Found:\n" + _existingMarker);
                }
                final HashMap<String, f_2.a> _columnsTag = new HashMap<String, f_2.a>(6);
                _columnsTag.put("id", new f_2.a("id", "INTEGER", true, 1, null, 1));
                _columnsTag.put("name", new f_2.a("name", "TEXT", true, 0, null, 1));
                _columnsTag.put("addTime", new f_2.a("addTime", "INTEGER", true, 0, null, 1));
                _columnsTag.put("remoteId", new f_2.a("remoteId", "INTEGER", true, 0, null, 1));
                _columnsTag.put("type", new f_2.a("type", "INTEGER", true, 0, null, 1));
                _columnsTag.put("sequence", new f_2.a("sequence", "INTEGER", true, 0, null, 1));
                final HashSet<f_2.b> _foreignKeysTag = new HashSet<f_2.b>(0);
                final HashSet<f_2.d_2> _indicesTag = new HashSet<f_2.d_2>(0);
                final f_2 _infoTag = new f_2("tag", _columnsTag, _foreignKeysTag, _indicesTag);
                final f_2 _existingTag = f_2.a(_db, "tag");
                if (!_infoTag.equals(_existingTag)) {
                    return new l_2.b(false, "tag(com.ixlalio.flutterbookmarkplugin.entity.TagEntity).\n"
                            + " Expected:\n" + _infoTag + "\n"
                            + " Found:\n" + _existingTag);
                }
                final HashMap<String, f_2.a> _columnsMarkerTagRelation = new HashMap<String, f_2.a>(3);
                _columnsMarkerTagRelation.put("id", new f_2.a("id", "INTEGER", true, 1, null, 1));
                _columnsMarkerTagRelation.put("markerId", new f_2.a("markerId", "INTEGER", true, 0, null, 1));
                _columnsMarkerTagRelation.put("tagId", new f_2.a("tagId", "INTEGER", true, 0, null, 1));
                final HashSet<f_2.b> _foreignKeysMarkerTagRelation = new HashSet<f_2.b>(0);
                // Index name, uniqueness and column order repeat the CREATE INDEX statement in
                // a().
                final HashSet<f_2.d_2> _indicesMarkerTagRelation = new HashSet<f_2.d_2>(1);
                _indicesMarkerTagRelation.add(new f_2.d_2("index_markerTagRelation_markerId_tagId", true, Arrays.asList("markerId", "tagId")));
                final f_2 _infoMarkerTagRelation = new f_2("markerTagRelation", _columnsMarkerTagRelation, _foreignKeysMarkerTagRelation, _indicesMarkerTagRelation);
                final f_2 _existingMarkerTagRelation = f_2.a(_db, "markerTagRelation");
                if (!_infoMarkerTagRelation.equals(_existingMarkerTagRelation)) {
                    return new l_2.b(false, "markerTagRelation(com.ixlalio.flutterbookmarkplugin.entity.MarkerTagRelation).\n"
                            + " Expected:\n" + _infoMarkerTagRelation + "\n"
                            + " Found:\n" + _existingMarkerTagRelation);
                }
                final HashMap<String, f_2.a> _columnsNote = new HashMap<String, f_2.a>(9);
                _columnsNote.put("id", new f_2.a("id", "INTEGER", true, 1, null, 1));
                _columnsNote.put("markId", new f_2.a("markId", "INTEGER", true, 0, null, 1));
                _columnsNote.put("mid", new f_2.a("mid", "INTEGER", true, 0, null, 1));
                _columnsNote.put("remoteId", new f_2.a("remoteId", "INTEGER", true, 0, null, 1));
                _columnsNote.put("range", new f_2.a("range", "TEXT", true, 0, null, 1));
                _columnsNote.put("highlightContent", new f_2.a("highlightContent", "TEXT", true, 0, null, 1));
                _columnsNote.put("noteContent", new f_2.a("noteContent", "TEXT", true, 0, null, 1));
                _columnsNote.put("addTime", new f_2.a("addTime", "INTEGER", true, 0, null, 1));
                _columnsNote.put("isOriginal", new f_2.a("isOriginal", "INTEGER", true, 0, null, 1));
                final HashSet<f_2.b> _foreignKeysNote = new HashSet<f_2.b>(0);
                final HashSet<f_2.d_2> _indicesNote = new HashSet<f_2.d_2>(1);
                // Repeats the unique (markId, mid) index from a() with the same name and column
                // order.
                _indicesNote.add(new f_2.d_2("index_note_markId_mid", true, Arrays.asList("markId", "mid")));
                final f_2 _infoNote = new f_2("note", _columnsNote, _foreignKeysNote, _indicesNote);
                final f_2 _existingNote = f_2.a(_db, "note");
                if (!_infoNote.equals(_existingNote)) {
                    return new l_2.b(false, "note(com.ixlalio.flutterbookmarkplugin.entity.NoteEntity).\n"
                            + " Expected:\n" + _infoNote + "\n"
                            + " Found:\n" + _existingNote);
                }
                final HashMap<String, f_2.a> _columnsSyncMessage = new HashMap<String, f_2.a>(3);
                _columnsSyncMessage.put("id", new f_2.a("id", "INTEGER", true, 1, null, 1));
                _columnsSyncMessage.put("createTime", new f_2.a("createTime", "INTEGER", true, 0, null, 1));
                _columnsSyncMessage.put("data", new f_2.a("data", "BLOB", false, 0, null, 1));
                final HashSet<f_2.b> _foreignKeysSyncMessage = new HashSet<f_2.b>(0);
                final HashSet<f_2.d_2> _indicesSyncMessage = new HashSet<f_2.d_2>(0);
                final f_2 _infoSyncMessage = new f_2("syncMessage", _columnsSyncMessage, _foreignKeysSyncMessage, _indicesSyncMessage);
                final f_2 _existingSyncMessage = f_2.a(_db, "syncMessage");
                if (!_infoSyncMessage.equals(_existingSyncMessage)) {
                    return new l_2.b(false, "syncMessage(com.ixlalio.flutterbookmarkplugin.entity.SyncMessage).\n"
                            + " Expected:\n" + _infoSyncMessage + "\n"
                            + " Found:\n" + _existingSyncMessage);
                }
                // Reached only when all five tables match their expected layouts.
                return new l_2.b(true, null);
            }
        }, "e3287b638a90d2f8207ed18de5a831f4", "c98c1557d36a9748112fe193e191a784");
        final e.t.a.c.b.a _sqliteConfigBuilder = e.t.a.c.b.a(configuration.b);
        _sqliteConfigBuilder.c(configuration.c);
        _sqliteConfigBuilder.b(_openCallback);
        final e.t.a.c.b _sqliteConfig = _sqliteConfigBuilder.a();
        final e.t.a.c _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public e.r.g_2 f() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Names the same five tables created in a(). Both maps are empty because the schema
        // defines no shadow tables and no views.
        return new e.r.g_2(this, _shadowTablesMap, _viewTables, "marker", "tag", "markerTagRelation", "note", "syncMessage");
    }

    @Override
    public void d() {
        // Empties all five tables but keeps their schema and room_master_table.
        super.a();
        final e.t.a.b _db = super.k().b();
        try {
            super.c();
            // No foreign keys are declared, so the order of these deletes does not matter.
            _db.execSQL("DELETE FROM `marker`");
            _db.execSQL("DELETE FROM `tag`");
            _db.execSQL("DELETE FROM `markerTagRelation`");
            _db.execSQL("DELETE FROM `note`");
            _db.execSQL("DELETE FROM `syncMessage`");
            super.v();
        } finally {
            // The finally block runs even when a delete throws, so the checkpoint and VACUUM are
            // still attempted.
            super.h();
            // A FULL checkpoint moves logged changes, including these deletes, into the main
            // database file. The returned result is closed at once because only the side effect is
            // needed.
            _db.Z("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction, so it is skipped while one is still
            // open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Double-checked lazy creation. The volatile read skips locking once the DAO exists, and the
     * second check under the lock stops two threads from building separate DAOs. The other four
     * accessors follow the same pattern.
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
