/*
 * Lazily builds one Room AppDatabase over the file bookmark.db and hands it out; Synchronized
 * keeps two threads from building it at once.
 */
package com.bookmark.app.db

import android.content.Context
import androidx.room.Room
import com.bookmark.app.base.appContext
import com.ixlalio.flutterbookmarkplugin.db.AppDatabase

/** The app's one database; Room finds AppDatabase_Impl. */
object Database {
    private var instance: AppDatabase? = null
    /**
     * The appContext the instance was built with, compared by identity on each call.
     */
    private var context: Context? = null

    @JvmStatic
    @Synchronized
    fun getInstance(): AppDatabase {
        // A new application context (a new start of the app) opens the database anew.
        if (instance == null || context !== appContext) {
            instance = Room.databaseBuilder(appContext, AppDatabase::class.java, "bookmark.db").build()
            context = appContext
        }
        return instance!!
    }
}
