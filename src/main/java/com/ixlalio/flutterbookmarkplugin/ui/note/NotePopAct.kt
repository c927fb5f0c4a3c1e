/*
 * Shows the note from the "note" extra as a popup with close, edit, delete and copy actions, and
 * reports the choice to the caller through the activity result. start launches it with the note,
 * content and mid extras. Delete returns RESULT_OK with action 1. Edit relaunches the same intent
 * on EditNoteAct with request code 1 and, on success, forwards that screen's data with action 2.
 * Copy puts the note on the clipboard, and every path ends in finish, which drops the transition
 * animation.
 */
package com.ixlalio.flutterbookmarkplugin.ui.note

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ixlalio.store.R
import com.ixlalio.flutterbookmarkplugin.ui.BaseActivity
import com.ixlalio.flutterbookmarkplugin.util.toastRes
import android.view.View
import android.widget.ImageView
import android.widget.TextView

class NotePopAct : BaseActivity() {
	/**
	 * Null until onCreate reads the extra.
	 */
	private var note: String? = null
	/**
	 * These getters look the view up on each access, so they only work after setContentView.
	 */
	private val texNote get() = findViewById<TextView>(R.id.texNote)
	private val layoutRoot get() = findViewById<View>(R.id.layoutRoot)
	private val imgClose get() = findViewById<ImageView>(R.id.imgClose)
	private val texEdit get() = findViewById<TextView>(R.id.texEdit)
	private val texDelete get() = findViewById<TextView>(R.id.texDelete)
	private val texCopy get() = findViewById<TextView>(R.id.texCopy)

	private fun copyNote() {
		val clipboard = getSystemService (Context.CLIPBOARD_SERVICE) as ClipboardManager
		val clip = ClipData.newPlainText("Label", note)
		clipboard.setPrimaryClip(clip)
		toastRes(this, R.string.copyNote, duration = 1)
		finish()
	}

	/**
	 * Overridden so that every close, from the buttons or from the result handler, skips the exit
	 * animation.
	 */
	override fun finish() {
		super.finish()
		overridePendingTransition(0, 0)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only request code 1, the edit screen, is handled; the popup finishes whether the edit
		// succeeded or not, and it sets no result on cancel.
		when (requestCode) {
			1 -> {
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK, data?.putExtra("action", 2))
				}
				finish()
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.act_note_pop)

		note = intent.getStringExtra("note")

		texNote.setText(note)

		layoutRoot.setOnClickListener {
			finish()
		}

		imgClose.setOnClickListener {
			finish()
		}

		texEdit.setOnClickListener {
			// Reuses the incoming intent, so EditNoteAct receives the same note, content and mid
			// extras.
			startActivityForResult(intent.setClass(this, EditNoteAct::class.java), 1)
		}

		texDelete.setOnClickListener {
			// Adds to the launching intent itself and returns it, so the caller gets its original
			// extras back plus action.
			setResult(RESULT_OK, intent.putExtra("action", 1))
			finish()
		}

		texCopy.setOnClickListener {
			copyNote()
			finish()
		}
	}

	companion object {
		/**
		 * The caller's requestCode comes back in its own onActivityResult.
		 */
		fun start(act: Activity, note: String, content: String, mid: Long, requestCode: Int) {
			act.startActivityForResult(Intent(act, NotePopAct::class.java).putExtra("note", note).putExtra("content", content).putExtra("mid", mid), requestCode)
		}
	}
}
