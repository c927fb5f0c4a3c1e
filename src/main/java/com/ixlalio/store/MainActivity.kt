/*
 * Lists the stored markers in a plain ListView and opens the tapped one in StoreDetailAct. load
 * reads all markers on IO, then on the main thread replaces the markers field and installs a new
 * adapter built from it, so the click handler always indexes the same list the adapter shows.
 */
package com.ixlalio.store

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bookmark.app.MarkerRefresher
import com.bookmark.app.db.Database
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity
import com.ixlalio.store.ui.detail.StoreDetailAct
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stands in for the app's main screen: the saved markers, the newest first; a tap opens one in the
 * reader. The list reloads when the screen shows and when the sync reports changed markers.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var list: ListView
    private var markers = listOf<MarkerEntity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = ListView(this)
        setContentView(list)
        list.setOnItemClickListener { _, _, position, _ ->
            StoreDetailAct.Companion().start(this, markers[position].id, 0, -1)
        }
        MarkerRefresher.changed().observe(this) { load() }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            markers = withContext(Dispatchers.IO) { Database.getInstance().markerDao().getAll() }
            // Each row shows userTitle, otherwise title, otherwise url, and null or empty titles
            // are skipped. A marker with empty titles shows its url, and one that also has no url
            // shows an empty row.
            list.adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_list_item_1,
                markers.map { it.userTitle.takeUnless { t -> t.isNullOrEmpty() } ?: it.title.takeUnless { t -> t.isNullOrEmpty() } ?: it.url ?: "" })
        }
    }
}
