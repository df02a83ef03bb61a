/*
 * Validates the rename field on every text change. It sets the field's background, the error text,
 * the save label's colour and whether save is enabled, then updates a length counter out of 10.
 * Save is enabled only when the text is non-empty, the pattern finds no match in it, it neither
 * starts nor ends with a space, and its trimmed text differs from the model's current name.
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

class RenameDialogTextWatcher(private val dialog: LightsGroupDetailActivity.RenameDialog, private val pattern: Pattern, private val context: Context) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Empty text clears the error message but still keeps save disabled.
        if (dialog.findViewById<EditText>(R.id.nameEdit).text.isNotEmpty()) {
            // Any pattern match anywhere rejects the text, as does a space at either end; for
            // example "ab " fails on its last character.
            if (!pattern.matcher(dialog.findViewById<EditText>(R.id.nameEdit).text.toString()).find() && dialog.findViewById<EditText>(R.id.nameEdit).text.toString().first() != ' ' && dialog.findViewById<EditText>(R.id.nameEdit).text.toString().last() != ' ') {
                // A name equal to the current one after trimming gets the duplicate-name error
                // rather than the general name error.
                if (dialog.findViewById<EditText>(R.id.nameEdit).text.toString().trim() == dialog.activity.lightsGroupModel.name) {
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
                dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.nameErrorText).text = dialog.activity.getString(R.string.message_error_name)
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
            }
        } else {
            dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
            dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
            dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
            dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
        }
        // Shows the field's current length, for example "7/10"; this line only displays the count
        // and does not limit input.
        dialog.findViewById<TextView>(R.id.nameEditCount).text = "${dialog.findViewById<EditText>(R.id.nameEdit).length()}/10"
    }
}
