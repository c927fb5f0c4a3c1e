/*
 * Robolectric tests of sharing text into the app. share builds an ACTION_SEND text intent, checks
 * that the package manager routes it to ClipCollectAct, and then starts that activity with the
 * intent. A stub server serves the page whose title the preview must show. The server is created
 * before each test and stopped after it, and one test stops it early so that the preview fails.
 */
package com.ixlalio.store

import android.content.Intent
import android.widget.TextView
import com.bookmark.app.base.appContext
import com.bookmark.app.db.Database
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity
import com.ixlalio.flutterbookmarkplugin.entity.SyncMessage
import com.ixlalio.flutterbookmarkplugin.ui.clip.ClipCollectAct
import message.Marker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class ClipCollectTest {
    private lateinit var server: StubServer
    // Android's link pattern wants a domain with a top level or an address: "localhost" is neither.
    private val page get() = "http://127.0.0.1:${server.port()}/pages/article.html"

    @Before
    fun startServer() {
        server = stubServer()
    }

    @After
    fun stopServer() = server.stop()

    /** Shares text to the app: the share intent goes to the activity the manifest names for it. */
    private fun share(text: String?): ClipCollectAct {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // resolveActivity returns null when nothing handles the intent, so the test fails at this
        // line if no activity accepts shared text.
        val target = appContext.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(ClipCollectAct::class.java.name, target.name)
        return Robolectric.buildActivity(ClipCollectAct::class.java, intent.setClassName(appContext, target.name)).setup().get()
    }

    private fun text(act: ClipCollectAct, id: Int) = act.findViewById<TextView>(id).text.toString()

    @Test
    fun aSharedLinkIsPreviewedAndSaved() {
        // Only the link is taken out of the surrounding words. The title arrives after the page
        // has been fetched, so the test waits for it.
        val act = share("Worth a read: $page (via a friend)")
        assertEquals(page, text(act, R.id.texLink))
        waitUntil { text(act, R.id.texLinkTitle) == "Reading Later, Reading Better" }

        // Saving closes the activity and stores a single unread marker with the fetched title. It
        // also starts the sync service with the action "send".
        act.findViewById<TextView>(R.id.texAction).performClick()
        waitUntil { act.isFinishing }
        assertEquals("已保存到收藏", ShadowToast.getTextOfLatestToast())
        val marker = Database.getInstance().markerDao().getAll().single()
        assertEquals(listOf<Any?>(page, "Reading Later, Reading Better", MarkerEntity.STATE_UNREAD), listOf(marker.url, marker.title, marker.state))
        // The add request is queued with the sync service.
        val queued = shadowOf(appContext as android.app.Application).nextStartedService
        assertEquals("send", queued.action)
        // The message's data bytes parse as a MarkerAddRequest, whose clientId is the local row id
        // of the new marker.
        val request = Marker.MarkerAddRequest.parseFrom(queued.getParcelableExtra<SyncMessage>("RequestMessage")!!.data)
        assertEquals(listOf<Any>(marker.id, page), listOf(request.marker.clientId, request.marker.url))
    }

    @Test
    fun theFirstLinkOrTheWholeTextAndAFailedPreview() {
        // When the text contains two links, only the first is taken.
        assertEquals("https://a.example/x", share("see https://a.example/x and https://b.example/y").extractUrl("see https://a.example/x and https://b.example/y"))
        // With the server stopped, the preview fetch fails. Text without a link is then shown
        // whole, and the title falls back to no_link_title.
        server.stop()
        val act = share("no link here")
        assertEquals("no link here", text(act, R.id.texLink))
        waitUntil { text(act, R.id.texLinkTitle) == act.getString(R.string.no_link_title) }
        // A share without text counts as empty text.
        assertEquals("", text(share(null), R.id.texLink))
    }
}
