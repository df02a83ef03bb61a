/*
 * Checks the rename dialog's name field on every edit and restyles the dialog to match. An invalid
 * or duplicate name gets the error background and a message, and the save button is disabled. A
 * valid name restores the default background and enables save. An empty field clears the message
 * but keeps save disabled, and every pass refreshes the length counter.
 */
package com.melratix.recipe

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.regex.Pattern

class NameTextWatcher(val dialog: ApplianceAirpurifierActivity.RenameDialog, val pattern: Pattern, val context: Context) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // The empty check comes first so that first() and last() below never run on an empty
        // string, where they would throw.
        if(dialog.findViewById<EditText>(R.id.nameEdit).text.isNotEmpty()) {
            // The name is invalid if the pattern matches anywhere in the text (find, not a full
            // match) or if it starts or ends with character 32, a space; for example, " Fan" and
            // "Fan " both fail.
            if(pattern.matcher(dialog.findViewById<EditText>(R.id.nameEdit).text.toString()).find() || dialog.findViewById<EditText>(R.id.nameEdit).text.toString().first() == 32.toChar() || dialog.findViewById<EditText>(R.id.nameEdit).text.toString().last() == 32.toChar()) {
                dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.nameErrorText).text = dialog.activity.getString(R.string.message_error_name)
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
            } else {
                // Here the ends are not spaces, so trim only removes other whitespace such as a
                // trailing tab; typing "Fan" when the device is already named "Fan" shows the
                // overlap error.
                if(dialog.findViewById<EditText>(R.id.nameEdit).text.toString().trim() == dialog.activity.deviceModel.name) {
                    dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                    dialog.findViewById<TextView>(R.id.nameErrorText).text = dialog.activity.getString(R.string.message_error_overlap_name)
                    dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                    dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
                } else {
                    dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
                    dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
                    dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    dialog.findViewById<FrameLayout>(R.id.save).isEnabled = true
                }
            }
        } else {
            dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
            dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
            dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
            dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
        }

        // For three characters the counter reads "3/10"; the 10 is fixed text, and nothing here
        // limits the length.
        dialog.findViewById<TextView>(R.id.nameEditCount).text = "${dialog.findViewById<EditText>(R.id.nameEdit).length()}/${10}"
    }
}
