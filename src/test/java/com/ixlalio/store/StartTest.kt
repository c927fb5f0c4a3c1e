/*
 * Robolectric tests that follow the app from its launcher intent. The launch component must be
 * SplashAct, which finishes and starts MainActivity. MainActivity's list shows the stored markers
 * and opens StoreDetailAct on a tap. Markers inserted through Database.getInstance() before launch
 * are what MainActivity lists, and a refresh makes the list reload. The second test covers a
 * splash that is not the task root: with the launcher intent it only finishes, while with any
 * other intent it still goes on to MainActivity.
 */
package com.ixlalio.store

import android.content.Intent
import android.widget.ListView
import com.bookmark.app.MarkerRefresher
import com.bookmark.app.base.appContext
import com.bookmark.app.db.Database
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity
import com.ixlalio.store.ui.detail.StoreDetailAct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * A getter, so each use asks the package manager again; the !! fails the test at once if no
     * activity is declared as the launcher.
     */
    private val launcher get() = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!

    @Test
    fun theLauncherOpensTheMainScreenWhichListsAndOpensMarkers() {
        val dao = Database.getInstance().markerDao()
        // insert returns the new row id, which is kept to check the marker_id extra below. The
        // list order asserted later matches addTime 3, 2, 1, which is also insertion order, so the
        // test cannot tell the two apart.
        val mine = dao.insert(MarkerEntity(addTime = 3, url = "https://a.example/", title = "Theirs", userTitle = "Mine"))
        dao.insert(MarkerEntity(addTime = 2, url = "https://b.example/", title = "Titled"))
        dao.insert(MarkerEntity(addTime = 1, url = "https://c.example/"))
        assertEquals(SplashAct::class.java.name, launcher.component!!.className)
        // setup() runs create, start and resume, so by the next line the splash must already be
        // finishing, having started MainActivity.
        val splash = Robolectric.buildActivity(SplashAct::class.java, launcher).setup().get()
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The list is taken as the first child of the content frame, so this cast fails if
        // MainActivity's content root is ever something other than the ListView.
        val list = main.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // The adapter may be unset or not yet full right after setup, hence the ?. and the wait
        // for all three rows.
        waitUntil { list.adapter?.count == 3 }
        // Each item is the label shown: userTitle wins over title (Mine, not Theirs), title over
        // url, and the url is used when neither is set.
        assertEquals(listOf("Mine", "Titled", "https://c.example/"), (0 until 3).map { list.adapter.getItem(it) })
        // A tap on position 0 with no view. The extras are read with 9 as default, so a missing
        // extra would show up as 9 rather than pass.
        list.performItemClick(null, 0, 0)
        val open = shadowOf(main).nextStartedActivity
        assertEquals(listOf<Any>(StoreDetailAct::class.java.name, mine, 0L, -1),
            listOf(open.component!!.className, open.getLongExtra("marker_id", 9), open.getLongExtra("mid", 9), open.getIntExtra("show_mode", 9)))

        // Markers that the sync reports changed are shown anew.
        dao.insert(MarkerEntity(addTime = 4, url = "https://d.example/", title = "New"))
        // The literal 4 relies on the new row getting id 4, after the three rows inserted above in
        // this test's database.
        MarkerRefresher.refresh(listOf(4))
        // The count rising to 4 shows the list reloads from the database on refresh, not only at
        // start.
        waitUntil { list.adapter.count == 4 }
    }

    @Test
    fun theSplashStartedAgainFromTheLauncherOnlyFinishes() {
        val controller = Robolectric.buildActivity(SplashAct::class.java, launcher)
        // Set before create(), since the splash decides what to do during create.
        shadowOf(controller.get()).setIsTaskRoot(false)
        controller.create()
        assertTrue(controller.get().isFinishing)
        // Nothing was started: the launcher intent on a splash that is not the root only finishes
        // it.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        // Any other intent to a splash that is not the task's root still opens the main screen.
        val other = Robolectric.buildActivity(SplashAct::class.java, Intent(appContext, SplashAct::class.java))
        shadowOf(other.get()).setIsTaskRoot(false)
        other.create()
        assertEquals(MainActivity::class.java.name, shadowOf(other.get()).nextStartedActivity.component!!.className)
    }
}
