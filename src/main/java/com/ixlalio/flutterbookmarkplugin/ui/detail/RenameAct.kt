/*
 * Lets the user rename a marker whose current name arrives in the "name" extra and whose id
 * arrives in "markerId". The edit field is prefilled, and the Done key, the Enter key or the
 * finish button hands the text to RenameViewModel.rename. When renameResult emits, the activity
 * sends a local "action_rename" broadcast with the new name and id, then closes.
 */
package com.ixlalio.flutterbookmarkplugin.ui.detail

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixlalio.store.R
import com.ixlalio.flutterbookmarkplugin.app.AppContext
import com.ixlalio.flutterbookmarkplugin.ui.BaseLayoutActivity
import com.ixlalio.flutterbookmarkplugin.util.toast
import org.koin.androidx.viewmodel.ext.android.viewModel

class RenameAct : BaseLayoutActivity() {
	private val mViewModel: RenameViewModel by viewModel()

	/**
	 * Read from the "markerId" extra in onCreate before initViews runs; it stays 0 when the extra
	 * is absent.
	 */
	var markerId = 0L

	private fun submit() {
		val newName = findViewById<EditText>(R.id.edit).text.toString()

		// Whitespace-only input such as "  " gets a toast and the screen stays open; the name
		// passed on is not trimmed.
		if (newName.trim().isEmpty()) {
			toast(AppContext.get(), "输入内容不能为空")
			return
		}

		if (newName.isNotEmpty()) {
			mViewModel.rename(markerId, newName)
		} else {
			finish()
		}
	}

	private fun initViews() {
		// Returning true consumes the Done action, while blank text returns false so the keyboard
		// handles it as usual.
		findViewById<EditText>(R.id.edit).setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				val newName = findViewById<EditText>(R.id.edit).text.toString()
				if (newName.trim().isNotEmpty()) {
					mViewModel.rename(markerId, newName)
					true
				} else {
					false
				}
			} else {
				false
			}
		}

		findViewById<EditText>(R.id.edit).setText(intent.getStringExtra("name").orEmpty())
		// Puts the cursor after the prefilled text, for example at index 5 for "Notes".
		findViewById<EditText>(R.id.edit).setSelection(findViewById<EditText>(R.id.edit).text.length)
		findViewById<EditText>(R.id.edit).setHint(R.string.input_rename)
		findViewById<TextView>(R.id.texFinish).setOnClickListener {
			submit()
		}
		// Enter is consumed on both key down and key up, but submit runs only on key up, so one
		// press submits once.
		findViewById<EditText>(R.id.edit).setOnKeyListener { _, keyCode, keyEvent ->
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (keyEvent.action == KeyEvent.ACTION_UP) {
					submit()
				}
				true
			} else {
				false
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		markerId = intent.getLongExtra("markerId", 0L)
		initViews()

		// Closing waits for the view model's result rather than the click, so the screen stays
		// open until rename reports back; the emitted value is broadcast as "name".
		mViewModel.renameResult.observe(this, Observer {
			LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("action_rename").putExtra("name", it).putExtra("markerId", markerId))
			finish()
		})
	}

	override fun onPause() {
		overridePendingTransition(0, 0)
		super.onPause()
	}
}
