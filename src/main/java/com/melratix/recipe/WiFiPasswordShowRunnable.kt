/*
 * Runnable that asks the activity's input method manager to show the soft keyboard for the
 * password field.
 */
package com.melratix.recipe

import android.widget.EditText

class WiFiPasswordShowRunnable(private val dialog: ChangeWifiActivity.WiFiPasswordDialog) : Runnable {
    override fun run() {
        dialog.activity.inputMethodManager.showSoftInput(dialog.findViewById<EditText>(R.id.passwordEdit),0)
    }
}
