/*
 * Asks the rename dialog's input method manager to show the keyboard for its name field, passing
 * no flags.
 */
package com.melratix.recipe

import android.widget.EditText

internal class ShowSoftInputRunnable(
    private val dialog: ApplianceAcActivity.RenameDialog
) : Runnable {

    override fun run() {
        dialog.inputMethodManager.showSoftInput(
            dialog.findViewById<EditText>(R.id.nameEdit),
            0
        )
    }
}
