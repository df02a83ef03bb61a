/*
 * Checks the rename dialog's name field on every text change and sets the field background, error
 * message, save label colour and save button state to match. A name is rejected when the pattern
 * finds a match anywhere in it, when it starts or ends with a space, or when its trimmed text
 * equals the device's current name. An empty field shows no error but keeps save disabled. The
 * character counter is refreshed after every branch.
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

class RenameTextWatcher(private val dialog: ApplianceHumidActivity.RenameDialog, private val pattern: Pattern,
                        private val context: Context) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (dialog.findViewById<EditText>(R.id.nameEdit).text.isNotEmpty()) {
            // find() looks for a match anywhere in the text rather than requiring a whole-string
            // match, so one matching character is enough to reject. The isNotEmpty check above
            // keeps first() and last() from throwing on an empty string.
            if (pattern.matcher(dialog.findViewById<EditText>(R.id.nameEdit).text.toString()).find()
                    || dialog.findViewById<EditText>(R.id.nameEdit).text.toString().first() == ' '
                    || dialog.findViewById<EditText>(R.id.nameEdit).text.toString().last() == ' ') {
                dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.nameErrorText).text = dialog.activity.getString(R.string.message_error_name)
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
            } else if (dialog.findViewById<EditText>(R.id.nameEdit).text.toString().trim() == dialog.activity.deviceModel.name) {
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
        } else {
            // With an empty field no error is shown, but save stays disabled so an empty name
            // cannot be submitted.
            dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
            dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
            dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
            dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
        }
        // Shows the length against a fixed 10, for example "Kitch" gives "5/10". This line only
        // displays the count and does not limit the input.
        dialog.findViewById<TextView>(R.id.nameEditCount).text = dialog.findViewById<EditText>(R.id.nameEdit).length().toString() + "/10"
    }


}
