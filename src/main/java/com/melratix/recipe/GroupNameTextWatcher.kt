/*
 * Re-checks the group name on every edit and updates the dialog to match: the field background,
 * the error message, the save label color and whether the save button is enabled. A name is
 * refused when the given pattern finds a match anywhere in it, or when it starts or ends with a
 * space. Only onTextChanged does any work. The character counter is refreshed whatever the result.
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

class GroupNameTextWatcher(private val dialog: EditListActivity.AddGroupDialog, private val pattern: Pattern, private val context: Context): TextWatcher {

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if(dialog.findViewById<EditText>(R.id.groupNameEdit).text!!.isNotEmpty()) {
            // For example, " lamp" fails because its first character is a space, even when the
            // pattern finds nothing.
            if(pattern.matcher(dialog.findViewById<EditText>(R.id.groupNameEdit).text.toString()).find() || (dialog.findViewById<EditText>(R.id.groupNameEdit).text.toString().first() == ' ') || (dialog.findViewById<EditText>(R.id.groupNameEdit).text.toString().last() == ' ')) {
                dialog.findViewById<EditText>(R.id.groupNameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.groupNameErrorText).text = dialog.activity.getString(R.string.message_error_name)
                dialog.findViewById<TextView>(R.id.groupSaveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                dialog.findViewById<FrameLayout>(R.id.groupSave).isEnabled = false
            } else {
                dialog.findViewById<EditText>(R.id.groupNameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
                dialog.findViewById<TextView>(R.id.groupNameErrorText).text = ""
                dialog.findViewById<TextView>(R.id.groupSaveText).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                dialog.findViewById<FrameLayout>(R.id.groupSave).isEnabled = true
            }
        } else {
            // An empty field is not shown as an error, but save stays disabled with the same
            // color4 label that an invalid name gets.
            dialog.findViewById<EditText>(R.id.groupNameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
            dialog.findViewById<TextView>(R.id.groupNameErrorText).text = ""
            dialog.findViewById<TextView>(R.id.groupSaveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
            dialog.findViewById<FrameLayout>(R.id.groupSave).isEnabled = false
        }
        // For example, "kitchen" shows 7/10; the 10 is only displayed here and is not enforced.
        dialog.findViewById<TextView>(R.id.groupNameEditCount).text = dialog.findViewById<EditText>(R.id.groupNameEdit).text!!.length.toString() + "/10"
    }

    // TextWatcher
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {}

}
