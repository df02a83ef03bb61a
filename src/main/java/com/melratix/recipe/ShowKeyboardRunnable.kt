/*
 * When run, this opens the soft keyboard for the rename dialog's name field, passing flags 0.
 */
package com.melratix.recipe

import android.widget.EditText

class ShowKeyboardRunnable(private val dialog: ApplianceTvActivity.RenameDialog) : Runnable {
    override fun run() {
        dialog.inputMethodManager.showSoftInput(
                dialog.findViewById<EditText>(R.id.nameEdit),
                0
        )
    }

}
