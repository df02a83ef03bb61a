/*
 * Checks the rename field again on every text change and sets four things to match: the field's
 * background, the error message, the save label's colour and whether save is enabled. Any
 * non-empty name containing a pattern match, or starting or ending with a space, gets the
 * invalid-name error. A name equal to the current one gets the overlap error. An empty field shows
 * no error but still disables save. Only onTextChanged does work; the counter below is updated on
 * every change.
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
 * position indexes lightsGroupModel when the adapter's listType is "group", and deviceModel
 * otherwise.
 */
class EditListActivityRenameTextWatcher(
    private val dialog: EditListActivity.EditListAdapter.RenameDialog, private val pattern: Pattern,
    private val context: Context, private val position: Int
) :
    TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        if (dialog.findViewById<EditText>(R.id.nameEdit).text.isNotEmpty()) {
            // Any match found anywhere in the text rejects the name, because find is used rather
            // than a full match. first() and last() cannot throw, since the text was checked to be
            // non-empty. Example: " abc" fails on its first character.
            if (!pattern.matcher(dialog.findViewById<EditText>(R.id.nameEdit).text.toString())
                    .find() && dialog.findViewById<EditText>(R.id.nameEdit).text.toString()
                    .first() != ' ' && dialog.findViewById<EditText>(R.id.nameEdit).text.toString()
                    .last() != ' '
            ) {
                // Trimming changes nothing here, because edge spaces were already rejected. The
                // comparison is case-sensitive, so a change of letter case alone counts as a new
                // name.
                if (dialog.findViewById<EditText>(R.id.nameEdit).text.toString()
                        .trim() == (if (dialog.adapter.listType == "group") dialog.adapter.lightsGroupModel[position].name else dialog.adapter.deviceModel[position].name)
                ) {
                    dialog.findViewById<EditText>(R.id.nameEdit).background =
                        ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                    dialog.findViewById<TextView>(R.id.nameErrorText).text =
                        context.getString(R.string.message_error_overlap_name)
                    dialog.findViewById<TextView>(R.id.saveText).setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color4
                        )
                    )
                    dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
                } else {
                    dialog.findViewById<EditText>(R.id.nameEdit).background =
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.background_default_edit_unfocused
                        )
                    dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
                    dialog.findViewById<TextView>(R.id.saveText).setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.colorPrimary
                        )
                    )
                    // Save is enabled only on this branch: a non-empty name with no pattern match,
                    // no edge spaces, and different from the current name.
                    dialog.findViewById<FrameLayout>(R.id.save).isEnabled = true
                }
            } else {
                dialog.findViewById<EditText>(R.id.nameEdit).background =
                    ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.nameErrorText).text =
                    context.getString(R.string.message_error_name)
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.color4
                    )
                )
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
            }
        } else {
            dialog.findViewById<EditText>(R.id.nameEdit).background =
                ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
            dialog.findViewById<TextView>(R.id.nameErrorText).text = ""
            dialog.findViewById<TextView>(R.id.saveText).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.color4
                )
            )
            dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
        }
        // Shows the current length against 10, for example "3/10" for "abc" or "0/10" once the
        // field is cleared.
        dialog.findViewById<TextView>(R.id.nameEditCount).text =
            dialog.findViewById<EditText>(R.id.nameEdit).length().toString() + "/10"
    }

    override fun afterTextChanged(editable: Editable?) {}

}
