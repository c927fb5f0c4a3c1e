/*
 * Shows a confirm-or-cancel alert about leaving the current screen; only the positive button acts.
 */
package app.bookmark.core.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.bookmark.core.R

/** Asks whether to leave the screen: confirm closes activity without a result, cancel keeps it. */
class ExitConfirmDialog(private val activity: Activity) : DialogFragment() {
    /**
     * Finishes the activity passed to the constructor, not the fragment's host; the negative
     * button has no listener and only dismisses.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.exit_confirm)
            .setPositiveButton(R.string.confirm) { _, _ -> activity.finish() }
            .setNegativeButton(R.string.cancel, null)
            .create()
}
