/*
 * Shows the soft keyboard for the rename dialog's name field, using the dialog's input manager.
 */
package com.melratix.recipe

import android.widget.EditText

internal class RenameShowRunnable(private val dialog: ApplianceFanActivity.RenameDialog) : Runnable {

    override fun run() {
        dialog.inputMethodManager.showSoftInput(dialog.findViewById<EditText>(R.id.nameEdit), 0)
    }

}
