/*
 * Validates the rename field on each edit and sets the field background, error text, save colour
 * and save button state to match. A name is rejected if pattern finds a match anywhere in it, if
 * it starts or ends with a space, or if it equals the current device name. An empty field shows no
 * error but still keeps save disabled. Every view is looked up on the dialog by id on each call.
 */
package com.melratix.recipe

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melratix.recipe.ApplianceSettopboxActivity.RenameDialog
import java.util.regex.Pattern

internal class ApplianceSettopboxActivityRenameDialog1(private val dialog: RenameDialog, private val pattern: Pattern, private val context: Context) : TextWatcher {
    
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        // Empty text goes to the last branch, which also keeps first() and last() below from
        // throwing on an empty string.
        if (dialog.findViewById<EditText>(R.id.nameEdit).text.isNotEmpty())
            // find() matches anywhere in the text, not the whole string, so one matching character
            // rejects the name.
            if (pattern.matcher(dialog.findViewById<EditText>(R.id.nameEdit).text.toString()).find().not() && dialog.findViewById<EditText>(R.id.nameEdit).text.toString().first() != ' ' && dialog.findViewById<EditText>(R.id.nameEdit).text.toString().last() != ' ') {
                // The new name must differ from the current one
                if (dialog.findViewById<EditText>(R.id.nameEdit).text.toString().trim() != dialog.activity.deviceModel.name) {
                    // Valid and changed: neutral background, no error and save enabled.
                    dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
                    dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
                    dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    dialog.findViewById<FrameLayout>(R.id.save).isEnabled = true
                } else {
                    // Example: with the current name "TV", typing "TV" lands here and disables
                    // save with the overlap message.
                    dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                    dialog.findViewById<TextView>(R.id.nameErrorText).text = dialog.activity.getString(R.string.message_error_overlap_name)
                    dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                    dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
                }
            } else {
                // Reached on a pattern match or an edge space, for example " TV" or "TV ".
                dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.nameErrorText).text = dialog.activity.getString(R.string.message_error_name)
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
            }
        else {
            // Empty field: neutral look and no error, but save stays disabled.
            dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
            dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
            dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
            dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
        }
        // Runs on every branch; for example, "Living" shows "6/10".
        dialog.findViewById<TextView>(R.id.nameEditCount).text = dialog.findViewById<EditText>(R.id.nameEdit).length().toString() + "/10"
    }

    /**
     * All checks happen in onTextChanged, so the other TextWatcher callbacks are left empty.
     */
    override fun afterTextChanged(s: Editable) {

    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

    }
}
