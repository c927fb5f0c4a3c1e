/*
 * Shows one saved bookmark in an R3WebView, either as the live page or as a text page built from
 * its stored parsed HTML, and lets the user highlight, annotate, copy and remove marks. Data
 * arrives as LiveData from DetailViewModel: the first marker emission loads the page once and
 * restores the scroll target, and each marks emission pushes highlights into the WebView.
 * R3WebView reports user actions through MarkListener, and note edits go through EditNoteAct, with
 * results handled in onActivityResult. A note typed for a new selection waits in pendingNote until
 * onMarkClicked attaches it, and isTextMode decides the original-mode flag sent with every mark
 * operation.
 */
package com.ixlalio.flutterbookmarkplugin.ui.detail

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixlalio.flutterbookmarkplugin.R
import com.ixlalio.flutterbookmarkplugin.config.AppSettings
import com.ixlalio.flutterbookmarkplugin.entity.MarkerEntity
import com.ixlalio.flutterbookmarkplugin.entity.NoteEntityKt
import com.ixlalio.flutterbookmarkplugin.ui.edit.EditMarkAct
import com.ixlalio.flutterbookmarkplugin.ui.note.EditNoteAct
import com.ixlalio.flutterbookmarkplugin.util.Preference
import com.ixlalio.flutterbookmarkplugin.util.screen.ScreenUtils
import com.ixlalio.flutterbookmarkplugin.util.show
import com.ixlalio.flutterbookmarkplugin.widget.R3WebView
import java.io.InputStreamReader
import java.nio.charset.Charset
import org.koin.androidx.viewmodel.ext.android.viewModel

open class DetailAct : AppCompatActivity(), R3WebView.MarkListener {


    /**
     * Obtained through Koin's viewModel delegate, so the same instance is kept across
     * configuration changes of this activity.
     */
    val mViewModel: DetailViewModel by viewModel()
    /**
     * Bookmark id taken from the "marker_id" extra; stays 0 when the extra is absent.
     */
    var markerId = 0L
    /**
     * When positive, the first page load scrolls to this note instead of restoring the saved
     * scroll offset.
     */
    private var noteMid = 0L
    /**
     * Guards the marker observer so that later emissions, such as refreshMarker in onResume or a
     * favourite toggle, do not reload the page.
     */
    private var pageLoaded = false
    /**
     * Set by tryLoadTextMode and cleared by loadOriginal; its negation is passed everywhere as the
     * original-mode flag.
     */
    private var isTextMode = false
    private var pendingNote: String? = null
    /**
     * A value of -1 defers to the stored "webMode" preference; 0 forces the original page, and any
     * other value asks for text mode.
     */
    private var showMode = -1


    /**
     * LiveData only delivers to observers once the activity is started, so the marker emission
     * that loads the page arrives after initWebView has installed its clients, even though
     * initData runs first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_detail)
        initViews()

        initData()

        initWebView()

        // Registered for the activity's whole lifetime and removed in onDestroy, so a rename is
        // applied even while the screen is in the background.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(renameReceiver, IntentFilter("action_rename"))

    }

    override fun onDestroy() {
        // The scroll position is read before super.onDestroy, while the WebView still holds it.
        // getScrollY() is the view's own position; R3WebView's scrollY field is the pending one.
        mViewModel.saveScrollPosition(findViewById<R3WebView>(R.id.webView).getScrollY())
        LocalBroadcastManager.getInstance(this).unregisterReceiver(renameReceiver)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        findViewById<R3WebView>(R.id.webView).onPause()
    }

    /**
     * Refreshing the marker updates the favourite and tag icons after returning from other
     * screens; pageLoaded stops it from reloading the page.
     */
    override fun onResume() {
        super.onResume()
        findViewById<R3WebView>(R.id.webView).onResume()
        mViewModel.refreshMarker(markerId)
        mViewModel.refreshState()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1 returns from EditNoteAct. A non-zero mid means the note belongs to an existing
        // mark, so the note is saved now and pendingNote cleared. A zero mid means a new selection,
        // and pendingNote waits for onMarkClicked to attach it.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                var mid = 0L
                if (data != null)
                    mid = data.getLongExtra("mid", 0)
                pendingNote = data?.getStringExtra("note")
                if (mid != 0L) {

                    // Tells the WebView whether the existing mark now has a note, using its
                    // web-side id.
                    findViewById<R3WebView>(R.id.webView).queryOperatorExist(!pendingNote.isNullOrEmpty(), NoteEntityKt.getWebMid(mid))
                    findViewById<R3WebView>(R.id.webView).clearSelectionLater()

                    mViewModel.updateNote(markerId, mid, pendingNote ?: "")
                    pendingNote = null

                } else {
                    findViewById<R3WebView>(R.id.webView).updateOperator(!pendingNote.isNullOrEmpty())
                }
            } else {
                // Cancelled note editing discards the pending selection.
                findViewById<R3WebView>(R.id.webView).clearSelectionLater()
            }
        } else if (requestCode == 2) {

            // Request 2 results carry an action code together with the mark id and its note.
            if (resultCode == Activity.RESULT_OK) {
                data?.apply {
                    val action = getIntExtra("action", 0)
                    val mid = getLongExtra("mid", 0)
                    pendingNote = getStringExtra("note")

                    // Action 1 deletes the mark from the page and action 2 updates its note. The
                    // note is saved at once, so pendingNote is cleared afterwards in both.
                    if (action == 1) { //delete
                        findViewById<R3WebView>(R.id.webView).removeMark(NoteEntityKt.getWebMid(mid))
                        pendingNote = null
                    } else if (action == 2) { //update

                        findViewById<R3WebView>(R.id.webView).queryOperatorExist(!pendingNote.isNullOrEmpty(), NoteEntityKt.getWebMid(mid))

                        mViewModel.updateNote(markerId, mid, pendingNote ?: "")
                        pendingNote = null

                    }

                }
            }
        }

    }

    /**
     * Puts the copied text on the system clipboard under the label "Label" and shows a short
     * confirmation.
     */
    override fun onTextCopied(content: String) {
        val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("Label", content)
        cmb.setPrimaryClip(clipData)
        show(R.string.copy2Clip, duration = 1)
    }

    /**
     * Any touch down closes the WebView's text-selection action mode before normal dispatch, so
     * tapping elsewhere dismisses the selection menu.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            findViewById<R3WebView>(R.id.webView)?.finishActionMode()
        }
        return super.dispatchTouchEvent(ev)
    }


    private fun initData() {
        try {
            markerId = intent.getLongExtra("marker_id", 0)
            noteMid = intent.getLongExtra("mid", 0)
            intent.getIntExtra("from", 0)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Read outside the try block, so a failure while reading the other extras still leaves the
        // display mode set.
        showMode = intent.getIntExtra("show_mode", -1)
        // The view model gets mid and showMode before loadMarker runs, so it can use them while
        // loading.
        mViewModel.mid = noteMid
        mViewModel.showMode = showMode

        mViewModel.loadMarker(markerId)




        // For example, with noteMid 5 the page scrolls to getWebMid(5); with noteMid 0 the saved
        // offset is requested and comes back through the scrollPosition observer.
        mViewModel.marker().observe(this, Observer { markItem ->
            Log.d("DetailAct", "initData url is ${markItem.url}")
            if (!pageLoaded) {
                showContent(markItem)

                if (noteMid > 0) {
                    findViewById<R3WebView>(R.id.webView).setScrollMid(NoteEntityKt.getWebMid(noteMid))
                } else {
                    mViewModel.loadScrollPosition(markItem.id)
                }

                pageLoaded = true
            }

        })

        mViewModel.scrollPosition().observe(this, Observer {
            // The offset is handed over as pending, for R3WebView to apply rather than scrolling
            // the view immediately.
            findViewById<R3WebView>(R.id.webView).setPendingScrollY(it)
        })

        mViewModel.finishEvent().observe(this, Observer { deleted ->
            if (deleted) finish()
        })

        // The same deleteEvent is handed to MarkerMenuDialog, so choosing delete there emits true
        // here and deletes the bookmark.
        mViewModel.deleteEvent().observe(this, Observer { delete ->
            if (delete) run {
                mViewModel.deleteMarker(markerId)
            }
        })

        mViewModel.marks().observe(this, Observer {
            findViewById<R3WebView>(R.id.webView).setMarks(it)
        })

        // Called after every observer is registered, so the first marks emission reaches setMarks.
        mViewModel.loadMarks()


    }


    /**
     * Wires the toolbar buttons and icon observers; none of the buttons act until the marker
     * LiveData holds a value.
     */
    private fun initViews() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Assigning systemUiVisibility replaces any flags already set instead of adding to
            // them.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        findViewById<ImageView>(R.id.ivMenu).setOnClickListener {
            mViewModel.marker().value?.let {
                showMarkerMenu(it)
            }

        }

        // Hidden, but its listener and tag icon observer are still installed.
        findViewById<ImageView>(R.id.ivMarkSet).visibility = View.GONE
        findViewById<ImageView>(R.id.ivMarkSet).setOnClickListener {
            mViewModel.marker().value?.let {
                EditMarkAct.Companion.start(this, it.id, it.url, false, null)
            }
        }

        findViewById<ImageView>(R.id.ivCollect).setOnClickListener {
            mViewModel.toggleFavor()
        }

        mViewModel.tagAdded().observe(this, Observer {
            findViewById<ImageView>(R.id.ivMarkSet).setImageResource(
                    if (it == true) R.drawable.ic_list_bookmark_added else R.drawable.ic_list_bookmark_addtag)
        })

        // Unlike the guarded observer in initData, this one runs on every emission, so the
        // favourite icon follows toggleFavor.
        mViewModel.marker().observe(this, Observer {
            findViewById<ImageView>(R.id.ivCollect).setImageResource(if (it.isFavor == 1) R.drawable.ic_list_bookmark_favorited else R.drawable.ic_list_bookmark_favorite2)

        })

        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            finish()
        }


    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {

        // Cloned once from layoutRoot and reused by every progress update, so only the progress
        // bar width changes between applyTo calls.
        val b = ConstraintSet()
        b.clone(findViewById<ConstraintLayout>(R.id.layoutRoot))

        findViewById<ImageView>(R.id.imgBack).setImageResource(if (AppSettings.channel() == 0) R.drawable.ic_top_back else R.drawable.ic_top_back1)
        val webView = findViewById<R3WebView>(R.id.webView)
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    findViewById<View>(R.id.viewProgress).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.viewProgress).visibility = View.VISIBLE
                    // Integer arithmetic with the multiplication first: a 1080 px screen at 40
                    // percent gives 432 px.
                    val progress = ScreenUtils.screenWidth() * newProgress / 100
                    Log.d("DetailAct", "progress is $progress")
                    b.constrainWidth(R.id.viewProgress, progress)
                    b.applyTo(findViewById<ConstraintLayout>(R.id.layoutRoot))

                }

            }

            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
            }
        })

        findViewById<R3WebView>(R.id.webView).setListener(this)

        findViewById<R3WebView>(R.id.webView).setOnScrollListener(object : R3WebView.ScrollListener {
            override fun onPageReady() {
                Log.d("DetailAct", "onPageFinished call")
                findViewById<View>(R.id.viewProgress).visibility = View.GONE
                mViewModel.onPageFinished(markerId)
            }

            // The divider fades in over the first 100 dp of scroll; at 50 dp its alpha is 0.5, and
            // past 100 dp it is capped at 1.
            override fun onScrollChanged2(dx: Int, dy: Int) {
                val alpha = dy / ScreenUtils.dp(100f)
                Log.d("DetailAct", "dy is $dy,alpha is $alpha")
                findViewById<View>(R.id.viewLine).alpha = Math.min(alpha, 1.0f)
            }
        })

        // Dimmed to 51 of 255 until showContent finds a parsed text version and raises it to 255.
        findViewById<ImageView>(R.id.ivMarkOriginal).imageAlpha = 51
        findViewById<ImageView>(R.id.ivMarkOriginal).setOnClickListener {

            // Leaving text mode always reloads the original page and stores 0; entering text mode
            // happens only when parsed HTML exists, otherwise the tap does nothing.
            mViewModel.marker().value?.let { markItem ->
                if (isTextMode) { //切换到原始模式
                    Preference("webMode", 0).set(0)
                    loadOriginal(markItem)
                    show(R.string.model_source, duration = 1)
                } else {
                    if (markItem.isParsed && !markItem.html.isNullOrEmpty()) {
                        Preference("webMode", 0).set(1)
                        show(R.string.model_text, duration = 1)
                        tryLoadTextMode(markItem)
                    }
                }
            }
        }


    }


    /**
     * Fills the marker.html asset template; the stored HTML is inserted as is, while the title and
     * site name are HTML-encoded. Returns false and changes nothing when no parsed HTML is
     * available.
     */
    private fun tryLoadTextMode(markItem: MarkerEntity): Boolean {
        if (markItem.isParsed && !markItem.html.isNullOrEmpty()) {
            val html = InputStreamReader(assets.open("marker.html"), Charset.forName("UTF-8")).use { it.readText() }
                    .replace("[__CONTENT__]", markItem.html ?: "")
                    .replace("[__TITLE__]", TextUtils.htmlEncode(getDisplayTitle(markItem)))
                    .replace("[__SOURCE__]", TextUtils.htmlEncode(markItem.siteName ?: ""))
            // Base64 keeps characters such as '#' and '%' in the HTML from being read as URL
            // syntax by loadData.
            val base64 = Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING)
            findViewById<R3WebView>(R.id.webView).loadData(base64, "text/html; charset=utf-8", "base64")

            findViewById<ImageView>(R.id.ivMarkOriginal)?.setImageResource(R.drawable.ic_list_bookmark_text)

            isTextMode = true
            mViewModel.setOriginalMode(markerId, !isTextMode)

            return true
        }

        return false
    }

    /**
     * Picks the mode and falls back to the live page when text mode cannot load; for example, a
     * stored webMode of 1 on an unparsed bookmark still shows the original URL.
     */
    private fun showContent(markItem: MarkerEntity) {

        val mode = if (showMode == -1) (Preference("webMode", 0).get() as Int) else showMode
        if (mode == 0 || !tryLoadTextMode(markItem)) {
            loadOriginal(markItem)
        }
        findViewById<ImageView>(R.id.ivMarkOriginal)?.imageAlpha = if (markItem.isParsed && !markItem.html.isNullOrEmpty()) 255 else 51

    }

    private fun loadOriginal(markItem: MarkerEntity) {

        isTextMode = false

        findViewById<ImageView>(R.id.ivMarkOriginal)?.setImageResource(R.drawable.ic_list_bookmark_original)
        findViewById<R3WebView>(R.id.webView).loadUrl(appendChannelParams(markItem.url))

        mViewModel.setOriginalMode(markerId, !isTextMode)

    }


    /**
     * Only URLs with the given prefix are changed, and null passes through. For example, a
     * prefixed URL ending in "/" loses the slash and gains "?_channel=1&_from=" plus the channel;
     * if it already has a '?' after index 0, the parameters are joined with '&'.
     */
    private fun appendChannelParams(url: String?): String? {
        var url1 = url
        if (url1 != null && url1.startsWith("https://app.bookmark.example/store")) {
            // drop a trailing slash before adding the query
            val lastIndex = url1.lastIndexOf("/")
            if (lastIndex == url1.length - 1) {
                url1 = url1.substring(0, url1.length - 1)
            }

            if (url1.indexOf('?') > 0) {
                url1 = "$url1&_channel=1&_from=" + AppSettings.channel()
            } else {
                url1 = "$url1?_channel=1&_from=" + AppSettings.channel()
            }

        }
        return url1

    }


    override fun onMarkRemoved(mid: Long) {
        mViewModel.removeMark(markerId, mid, !isTextMode)

    }

    override fun onNoteRequested(mid: Long, content: String) {
        // The WebView's mark id is converted back to the stored id for the current mode before the
        // edit starts.
        mViewModel.editNote(this, markerId, NoteEntityKt.getRealMid(mid, !isTextMode), content)
    }

    override fun onMarkClicked(mid: Long, range: String, highlightContent: String, isNote: Boolean) {
        // Attaches any note typed in EditNoteAct for this new selection, then clears it so the
        // next mark starts without one.
        mViewModel.addMark(mid, range, highlightContent, pendingNote ?: "", !isTextMode)
        pendingNote = null
    }

    override fun onSelectionAction(isNote: Boolean, content: String, mid: Long?) {
        if (isNote) {
            val intent = Intent(this, EditNoteAct::class.java)
            // Turns literal backslash-n sequences from the page text into real line breaks for the
            // editor.
            intent.putExtra("content", content.replace("\\n", "\n"))
            if (mid != null)
                // Present only when the selection already belongs to a mark, which makes
                // onActivityResult update that mark instead of waiting for a new one.
                intent.putExtra("mid", NoteEntityKt.getRealMid(mid, !isTextMode))
            startActivityForResult(intent, 1)
        } else {
            findViewById<R3WebView>(R.id.webView).updateOperator(isNote)
        }

    }


    /**
     * Kept as a single instance so that onDestroy unregisters the same receiver that onCreate
     * registered.
     */
    private val renameReceiver = RenameReceiver()

    inner class RenameReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent yields null here, which never equals markerId.
            if (markerId == intent?.getLongExtra("markerId", 0)) {
                val newTitle = intent?.getStringExtra("name")

                // Changes the title on the current LiveData value in place; observers are not
                // notified, so only the WebView title is updated.
                mViewModel.marker().value?.userTitle = newTitle
                findViewById<R3WebView>(R.id.webView).setTitle(getDisplayTitle(mViewModel.marker().value))
            }
        }
    }

    /**
     * Prefers a non-empty user title, then the page title, then an empty string.
     */
    private fun getDisplayTitle(markItem: MarkerEntity?): String {
        if (markItem == null) return ""
        return if (!markItem.userTitle.isNullOrEmpty()) markItem.userTitle!! else (markItem.title ?: "")
    }


    /**
     * Open so subclasses can replace the menu; the dialog reports through the view model's
     * deleteEvent and menuEvent.
     */
    open fun showMarkerMenu(markItem: MarkerEntity) {

        MarkerMenuDialog(markItem, mViewModel.deleteEvent(), mViewModel.menuEvent())
                .show(this.supportFragmentManager, null)

    }
}
