/*
 * Shows the soft keyboard for the rename dialog's name field through its input method manager.
 */
package com.melratix.recipe

import android.widget.EditText

internal class RenameHubShowRunnable(
    private val dialog: EditListActivity.RenameHubDialog
) : Runnable {
    override fun run() {
        val inputMethodManager = dialog.inputMethodManager
        inputMethodManager.showSoftInput(dialog.findViewById<EditText>(R.id.nameEdit), 0)
    }
}
