/*
 * Runnable that asks the rename dialog's input method manager to show the soft keyboard for its
 * nameEdit field, with no flags.
 */
package com.melratix.recipe

import android.widget.EditText

internal class ShowNameEditRunnable(private val dialog: ApplianceVacuumActivity.RenameDialog) : Runnable {
    override fun run() {
        val inputMethodManager = dialog.inputMethodManager
        val editText = dialog.findViewById<EditText>(R.id.nameEdit)
        inputMethodManager.showSoftInput(editText, 0)
    }
}
