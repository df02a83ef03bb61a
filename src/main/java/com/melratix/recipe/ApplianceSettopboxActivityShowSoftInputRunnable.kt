/*
 * Opens the soft keyboard for the rename dialog's name field through the dialog's input method
 * manager, with no flags.
 */
package com.melratix.recipe

import android.widget.EditText

internal class ApplianceSettopboxActivityShowSoftInputRunnable(private val dialog: ApplianceSettopboxActivity.RenameDialog) : Runnable {

    override fun run() {
        dialog.inputMethodManager
                .showSoftInput(dialog.findViewById<EditText>(R.id.nameEdit), 0)
    }
}
