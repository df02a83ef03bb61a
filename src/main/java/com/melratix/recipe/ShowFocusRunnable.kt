package com.melratix.recipe

import android.widget.EditText

/**
 * Opens the keyboard on the password field once the dialog's window is up.
 */
class ShowFocusRunnable(private val dialog: ChangeHubActivity.WiFiPasswordDialog) : Runnable {
    override fun run() {
        (dialog.ownerActivity as ChangeHubActivity).inputMethodManager.showSoftInput(dialog.findViewById<EditText>(R.id.passwordEdit), 0)
    }
}
