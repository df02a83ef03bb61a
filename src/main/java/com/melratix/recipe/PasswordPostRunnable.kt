package com.melratix.recipe

import android.widget.EditText

/**
 * Opens the keyboard on the password field once the dialog's window is up.
 */
class PasswordPostRunnable(private val dialog: AddLightActivity.WiFiPasswordDialog) : Runnable {
    override fun run() {
        (dialog.ownerActivity as AddLightActivity).inputMethodManager.showSoftInput(dialog.findViewById<EditText>(R.id.passwordEdit), 0)
    }
}
