/*
 * Validates the rename field on every keystroke and sets the error text, field background,
 * save-button colour and enabled state to match. Each call reads the current text from the
 * dialog's views rather than from its arguments. A non-empty name can end up in one of three
 * states. It is invalid if the pattern matches or the name starts or ends with a space, it is a
 * duplicate if it equals the current device name, and otherwise it is valid. An empty field shows
 * no error, but Save still stays disabled.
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

internal class ApplianceProjectorActivityRenameTextWatcher(private val dialog: ApplianceProjectorActivity.RenameDialog, private val pattern: Pattern, private val context: Context): TextWatcher {

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?,start: Int,count: Int,after: Int) {}

    override fun onTextChanged(s: CharSequence?,start: Int,before: Int,count: Int) {
        if(dialog.findViewById<EditText>(R.id.nameEdit).text.isNotEmpty()) {
            // find() succeeds if the pattern matches anywhere in the text, not only across the
            // whole of it. A leading or trailing space also counts as invalid, so " Lamp" and
            // "Lamp " are both rejected.
            if (pattern.matcher(dialog.findViewById<EditText>(R.id.nameEdit).text.toString()).find() ||
                dialog.findViewById<EditText>(R.id.nameEdit).text.toString().first() == ' ' ||
                dialog.findViewById<EditText>(R.id.nameEdit).text.toString().last() == ' '
            ) {
                dialog.findViewById<EditText>(R.id.nameEdit).background =
                    ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.nameErrorText).text =
                    dialog.activity.getString(R.string.message_error_name)
                dialog.findViewById<TextView>(R.id.saveText)
                    .setTextColor(ContextCompat.getColor(context, R.color.color4))
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
            } else {
                // This blocks a save that would leave the name unchanged. For example, if the
                // device is already called "Lamp", typing "Lamp" shows the overlap message and
                // disables Save.
                if(dialog.findViewById<EditText>(R.id.nameEdit).text.toString().trim()== dialog.activity.deviceModel.name ){
                    dialog.findViewById<EditText>(R.id.nameEdit).background =
                        ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                    dialog.findViewById<TextView>(R.id.nameErrorText).text =
                        dialog.activity.getString(R.string.message_error_overlap_name)
                    dialog.findViewById<TextView>(R.id.saveText)
                        .setTextColor(ContextCompat.getColor(context, R.color.color4))
                    dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
                }else {
                    // Only this branch re-enables Save and gives it the primary colour, so the
                    // button is usable only for a non-empty, valid name that differs from the
                    // current one.
                    dialog.findViewById<EditText>(R.id.nameEdit).background =
                        ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
                    dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
                    dialog.findViewById<TextView>(R.id.saveText)
                        .setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    dialog.findViewById<FrameLayout>(R.id.save).isEnabled = true
                }
            }
        }else{
            // A cleared field is not shown as an error, but Save stays greyed out and disabled.
            dialog.findViewById<EditText>(R.id.nameEdit).background =
                ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
            dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
            dialog.findViewById<TextView>(R.id.saveText)
                .setTextColor(ContextCompat.getColor(context, R.color.color4))
            dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
        }
        // The counter is refreshed on every change whatever the validation result, and it shows
        // the length against a fixed 10. For example, "Lamp" shows "4/10".
        dialog.findViewById<TextView>(R.id.nameEditCount).text ="${
            dialog.findViewById<EditText>(R.id.nameEdit).length()}/${10}"
    }
}
