/*
 * Checks the rename field on every text change and shows the result on the dialog: the field
 * background, an error message, the save label color and whether save is enabled. Rules are tried
 * in a fixed order and the first one that matches wins: a regex hit, a leading or trailing space,
 * or a trimmed name equal to the device's current name. Anything else is valid. An empty field
 * disables save without an error, and the character counter is refreshed after every branch.
 */
package com.melratix.recipe

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat.getColor
import androidx.core.content.ContextCompat.getDrawable
import java.util.regex.Pattern

class RenameNameTextWatcher(private val dialog: ApplianceBlindActivity.RenameDialog, private val pattern: Pattern, private val context: Context) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    /**
     * The views are looked up on the dialog on every change rather than cached. The text read here
     * already includes the edit.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val nameEdit = dialog.findViewById<EditText>(R.id.nameEdit)
        // Because the empty case is handled in the outer else, first() and last() below never run
        // on an empty string.
        if (nameEdit.text.isNotEmpty()) {
            // find() succeeds on any matching substring, so one match anywhere is enough to reject
            // the name.
            if (pattern.matcher(dialog.findViewById<EditText>(R.id.nameEdit).text.toString())
                    .find()
            ) {
                dialog.findViewById<EditText>(R.id.nameEdit).background =
                    getDrawable(context, R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.nameErrorText).text =
                    dialog.activity.getString(R.string.message_error_name)
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(
                    getColor(
                    context,
                    R.color.color4
                    )
                )
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
            } else if (dialog.findViewById<EditText>(R.id.nameEdit).text.toString()
                    .first() == ' '
                ||
                dialog.findViewById<EditText>(R.id.nameEdit).text.toString().last() == ' '
            ) {
                // Reached when the name starts or ends with a space, for example " Kitchen" or
                // "Kitchen ". Inner spaces, as in "Living room", pass this check.
                dialog.findViewById<EditText>(R.id.nameEdit).background =
                    getDrawable(context, R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.nameErrorText).text =
                    dialog.activity.getString(R.string.message_error_name)
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(
                    getColor(
                    context,
                    R.color.color4
                    )
                )
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
            } else if (dialog.findViewById<EditText>(R.id.nameEdit).text.toString()
                    .trim() == dialog.activity.deviceModel.name
            ) {
                // Renaming to the current deviceModel.name is blocked with its own message,
                // message_error_overlap_name, instead of the generic one.
                dialog.findViewById<EditText>(R.id.nameEdit).background =
                    getDrawable(context, R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.nameErrorText).text =
                    dialog.activity.getString(R.string.message_error_overlap_name)
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(
                    getColor(
                    context,
                    R.color.color4
                    )
                )
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
            } else {
                // Valid name: default background, no error text, the save label in colorPrimary,
                // and save enabled.
                dialog.findViewById<EditText>(R.id.nameEdit).background =
                    getDrawable(context, R.drawable.background_default_edit_unfocused)
                dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(
                    getColor(
                    context,
                    R.color.colorPrimary
                    )
                )
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = true
            }
        } else {
            // Empty field: no error is shown, but save stays disabled and its label greyed with
            // color4.
            dialog.findViewById<EditText>(R.id.nameEdit).background =
                getDrawable(context, R.drawable.background_default_edit_unfocused)
            dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
            dialog.findViewById<TextView>(R.id.saveText)
                .setTextColor(getColor(context, R.color.color4))
            dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
        }
        // Shows the length against 10, for example "7/10". This watcher displays the limit of 10
        // but does not enforce it.
        dialog.findViewById<TextView>(R.id.nameEditCount).text =
            "${dialog.findViewById<EditText>(R.id.nameEdit).length()}/10"
    }
}
