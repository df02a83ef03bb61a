/*
 * When run, asks the home fragment's input method manager to show the soft keyboard for the
 * group-name field.
 */
package com.melratix.recipe

import android.widget.EditText

internal class AddGroupShowRunnable(private val dialog: MainFragmentHome.AddGroupDialog) : Runnable{
    override fun run() {
        dialog.home.inputMethodManager.showSoftInput(dialog.findViewById<EditText>(R.id.groupNameEdit), 0)
    }
}
