/*
 * When run, asks the input method to show the keyboard for the add-group dialog's name field.
 */
package com.melratix.recipe

import android.widget.EditText

class EditListActivityShowKeyboardRunnable(private val dialog: EditListActivity.AddGroupDialog): Runnable {

    override fun run() {
        dialog.activity.inputMethodManager.showSoftInput(dialog.findViewById<EditText>(R.id.groupNameEdit), 0)
    }
}
