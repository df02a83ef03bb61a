/*
 * Validates the rename field as the user types, showing the result in the field background, an
 * error message, the save label colour and the save button's enabled state. Only onTextChanged
 * does any work, and it refreshes the character counter after whichever branch runs.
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

class LightDetailActivityRenameTextWatcher(private val dialog: LightDetailActivity.RenameDialog, private val pattern: Pattern, private val context: Context): TextWatcher {
    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * Branch order matters: a name that breaks the character rules and also equals the current
     * name reports the character error, not the duplicate one.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when {
            dialog.findViewById<EditText>(R.id.nameEdit).text.isNotEmpty() -> {
                when {
                    // Rejects any pattern match anywhere in the text or a space at either end,
                    // e.g. "Lamp " fails on its last character; first() and last() cannot throw
                    // because the outer branch proved the text non-empty.
                    pattern.matcher(dialog.findViewById<EditText>(R.id.nameEdit).text.toString()).find() ||
                            dialog.findViewById<EditText>(R.id.nameEdit).text.toString().first() == ' ' ||
                            dialog.findViewById<EditText>(R.id.nameEdit).text.toString().last() == ' ' -> {

                        dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                        dialog.findViewById<TextView>(R.id.nameErrorText).text = dialog.activity.getString(R.string.message_error_name)
                        dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                        dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
                    }

                    // Keeping the current device name counts as an error, so save stays off until
                    // the name actually changes.
                    dialog.findViewById<EditText>(R.id.nameEdit).text.toString().trim() == dialog.activity.deviceModel.name -> {
                        dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                        dialog.findViewById<TextView>(R.id.nameErrorText).text = dialog.activity.getString(R.string.message_error_overlap_name)
                        dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                        dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
                    }

                    else -> {
                        dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
                        dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
                        dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        dialog.findViewById<FrameLayout>(R.id.save).isEnabled = true
                    }
                }
            }

            else -> {
                // Empty input shows no error message but still disables save, using the same label
                // colour as the error branches.
                dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
                dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
            }
        }

        // Shows the length over a fixed 10, e.g. "5/10" for "Lamps"; nothing here stops input
        // longer than 10.
        dialog.findViewById<TextView>(R.id.nameEditCount).text = "${dialog.findViewById<EditText>(R.id.nameEdit).length()}/${10}"
    }
}
