package com.melratix.recipe

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.FrameLayout

/**
 * OK is enabled once the password has the 8 characters that WPA asks for at least.
 */
class PasswordTextWatcher(private val dialog: AddLightActivity.WiFiPasswordDialog) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        dialog.findViewById<FrameLayout>(R.id.ok).isEnabled = dialog.findViewById<EditText>(R.id.passwordEdit).length() >= 8
    }
}
