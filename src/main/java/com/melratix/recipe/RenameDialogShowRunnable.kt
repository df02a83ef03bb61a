/*
 * When run, requests the soft keyboard for the rename dialog's name field.
 */
package com.melratix.recipe

import android.widget.EditText

class RenameDialogShowRunnable(private val dialog: ApplianceBlindActivity.RenameDialog) : Runnable {

    override fun run() {
        dialog.inputMethodManager.showSoftInput(dialog.findViewById<EditText>(R.id.nameEdit), 0)
    }

}
