/*
 * Shows the soft keyboard for the rename dialog's name field whenever this runnable is run.
 */
package com.melratix.recipe

import android.widget.EditText

/**
 * show keyboard
 * 显示键盘
 *
 */
internal class LightDetailActivityRenameDialogShowRunnable(
    private val dialog: LightDetailActivity.RenameDialog
) :
    Runnable {

    override fun run() {
        dialog.inputMethodManager.showSoftInput(dialog.findViewById<EditText>(R.id.nameEdit), 0)
    }
}
