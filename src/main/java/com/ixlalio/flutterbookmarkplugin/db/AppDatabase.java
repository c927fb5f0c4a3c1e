/*
 * Declares the Room database type as five abstract accessors, one per DAO for markers, tags,
 * marker-tag links, notes and sync messages; a subclass supplies each implementation.
 */
package com.ixlalio.flutterbookmarkplugin.db;

import androidx.room.RoomDatabase;

import bookmark.plugin.data.dao.MarkerDao;
import bookmark.plugin.data.dao.MarkerTagRelationDao;
import bookmark.plugin.data.dao.NoteDao;
import bookmark.plugin.data.dao.SyncMessageDao;
import bookmark.plugin.data.dao.TagDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract MarkerDao markerDao();

    public abstract MarkerTagRelationDao markerTagRelationDao();

    public abstract TagDao tagDao();

    public abstract NoteDao noteDao();

    public abstract SyncMessageDao syncMessageDao();
}
