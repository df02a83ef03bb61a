/*
 * Checks the group name as it is typed in the add-group dialog. On each change it updates the edit
 * box look, the error text, the save button's color and enabled state, and the length counter.
 * Only onTextChanged does any work.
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

/**
 * Any match of pattern found anywhere in the name marks the name invalid.
 */
class AddGroupNameWatcher(private val dialog: MainFragmentHome.AddGroupDialog, private val pattern: Pattern,
                          private val context: Context
) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // There are three outcomes. Empty text gives the default look with save disabled. Text
        // that matches the pattern or has a leading or trailing space gives the error look with
        // save disabled. Anything else enables save.
        if(dialog.findViewById<EditText>(R.id.groupNameEdit).text.isNotEmpty()){
            // first() and last() cannot throw here because the outer branch rules out empty text;
            // for example, " Kitchen" fails on its leading space.
            if(pattern.matcher(dialog.findViewById<EditText>(R.id.groupNameEdit).text.toString()).find()
                || dialog.findViewById<EditText>(R.id.groupNameEdit).text.toString().first() == ' '
                || dialog.findViewById<EditText>(R.id.groupNameEdit).text.toString().last() == ' '
            ){
                dialog.findViewById<EditText>(R.id.groupNameEdit).background = ContextCompat.getDrawable(context,
                    R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.groupNameErrorText).text = dialog.home.mainActivity.getString(R.string.message_error_name)
                dialog.findViewById<TextView>(R.id.groupSaveText).setTextColor(ContextCompat.getColor(context,
                    R.color.color4))
                dialog.findViewById<FrameLayout>(R.id.groupSave).isEnabled = false
            } else {
                dialog.findViewById<EditText>(R.id.groupNameEdit).background = ContextCompat.getDrawable(context,
                    R.drawable.background_default_edit_unfocused)
                dialog.findViewById<TextView>(R.id.groupNameErrorText).text = ""
                dialog.findViewById<TextView>(R.id.groupSaveText).setTextColor(ContextCompat.getColor(context,
                    R.color.colorPrimary))
                dialog.findViewById<FrameLayout>(R.id.groupSave).isEnabled = true
            }
        } else {
            dialog.findViewById<EditText>(R.id.groupNameEdit).background = ContextCompat.getDrawable(context,
                R.drawable.background_default_edit_unfocused)
            dialog.findViewById<TextView>(R.id.groupNameErrorText).text = ""
            dialog.findViewById<TextView>(R.id.groupSaveText).setTextColor(ContextCompat.getColor(context,
                R.color.color4))
            dialog.findViewById<FrameLayout>(R.id.groupSave).isEnabled = false
        }
        // This runs after every branch, so the counter follows deletions too; for example, "Room"
        // shows "4/10".
        dialog.findViewById<TextView>(R.id.groupNameEditCount).text = dialog.findViewById<EditText>(
            R.id.groupNameEdit).length().toString() + "/10"
    }

}
