/*
 * Shows the soft keyboard for the dialog's code field when run, passing no flags.
 */
package com.melratix.recipe

import android.widget.EditText

internal class ChangeCodeShowRunnable(
    private val dialog: ApplianceBlindActivity.ChangeCodeDialog
) : Runnable {
    override fun run() {
        dialog.inputMethodManager.showSoftInput(dialog.findViewById<EditText>(R.id.codeEdit), 0)
    }
}
