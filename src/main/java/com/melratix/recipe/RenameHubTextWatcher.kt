/*
 * Validates the hub name as the user types and updates the dialog's field background, error text,
 * save text colour and save button enabled state to match. On each text change the nameEdit
 * content is checked in order: first a pattern hit or a leading or trailing space, then equality
 * with the current name, and otherwise it counts as valid. An empty field clears the error but
 * keeps save disabled. The character counter is refreshed after every change.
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

class RenameHubTextWatcher(private val dialog: EditListActivity.RenameHubDialog, private val pattern: Pattern, private val context: Context, private val name: String) : TextWatcher
{
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
    {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
    {
        if(dialog.findViewById<EditText>(R.id.nameEdit).length() > 0)
        {
            // The length check above keeps the first and last index lookups in range. find() flags
            // a pattern match anywhere in the text, and " Hub" or "Hub " fails here whatever the
            // pattern is.
            if(pattern.matcher(dialog.findViewById<EditText>(R.id.nameEdit).text.toString()).find() || dialog.findViewById<EditText>(R.id.nameEdit).text.toString()[0] == ' ' || dialog.findViewById<EditText>(R.id.nameEdit).text.toString()[dialog.findViewById<EditText>(R.id.nameEdit).text.toString().length - 1] == ' ')
            {
                dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.nameErrorText).text = dialog.activity.getString(R.string.message_error_name)
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
            }
            else if(dialog.findViewById<EditText>(R.id.nameEdit).text.toString().trim() == name)
            {
                // Reaching this branch means the text is unchanged from name; for example, name
                // "Hub" and input "Hub" block saving with the overlap message.
                dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.nameErrorText).text = dialog.activity.getString(R.string.message_error_overlap_name)
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
            }
            else
            {
                dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
                dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = true
            }
        }
        else
        {
            // Empty input shows no error but still disables save.
            dialog.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
            dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
            dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
            dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
        }

        // The counter shows the raw length against 10; for example, "Hub" gives 3/10.
        dialog.findViewById<TextView>(R.id.nameEditCount).text = "${dialog.findViewById<EditText>(R.id.nameEdit).length()}/10"
    }

    override fun afterTextChanged(s: Editable?)
    {

    }
}
