/*
 * Opens the soft keyboard on the rename dialog's name field whenever this is run or posted.
 */
package com.melratix.recipe

import android.widget.EditText

internal class LightsGroupDetailActivityRenameDialogShowRunnable(private val dialog: LightsGroupDetailActivity.RenameDialog) : Runnable {

    override fun run() {
        dialog.inputMethodManager.showSoftInput(dialog.findViewById<EditText>(R.id.nameEdit), 0)
    }

}
