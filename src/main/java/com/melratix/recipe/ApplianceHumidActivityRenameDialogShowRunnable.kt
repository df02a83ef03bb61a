/*
 * When run, asks the rename dialog's input method manager to show the soft keyboard for its name
 * field, with no flags.
 */
package com.melratix.recipe

class ApplianceHumidActivityRenameDialogShowRunnable(private val dialog: ApplianceHumidActivity.RenameDialog): Runnable {
    override fun run() {
        dialog.inputMethodManager.showSoftInput(dialog.findViewById(R.id.nameEdit), 0)
    }
}
