/*
 * Watches the password field. On each change it enables OK and recolors its label only at 8 or
 * more characters, and updates a character counter; the other two callbacks do nothing.
 */
package com.melratix.recipe

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

class WiFiPasswordTextWatcher(private val dialog: ChangeWifiActivity.WiFiPasswordDialog) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, before: Int, start: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, before: Int, start: Int, after: Int) {
        // Length is read from the field rather than s: 7 characters keeps OK disabled in color4, 8
        // enables it in colorPrimary.
        if (dialog.findViewById<EditText>(R.id.passwordEdit).length() >= 8) {
            dialog.findViewById<TextView>(R.id.okText).setTextColor(ContextCompat.getColor(dialog.activity, R.color.colorPrimary))
            dialog.findViewById<FrameLayout>(R.id.ok).isEnabled = true
        } else {
            dialog.findViewById<TextView>(R.id.okText).setTextColor(ContextCompat.getColor(dialog.activity, R.color.color4))
            dialog.findViewById<FrameLayout>(R.id.ok).isEnabled = false
        }
        // Shows the count against 64, for example 12/64; this watcher enforces no upper limit
        // itself.
        dialog.findViewById<TextView>(R.id.passwordEditCount).setText(dialog.findViewById<EditText>(R.id.passwordEdit).length().toString()+"/64")
    }
}
