/*
 * Checks the rename field on every text change and sets the save button and error display to
 * match. The checks run in order, and the first failing one wins: a match of the given pattern, a
 * leading space, a trailing space, then a trimmed name equal to the device's current name. Each
 * failure shows the error background and message, greys the save text and disables save. An empty
 * field clears the error but still disables save, and the counter is updated in every case.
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

class ApplianceFanActivityNameTextWatcher(private val activity: ApplianceFanActivity.RenameDialog, private val pattern: Pattern, private val context: Context): TextWatcher {
    /**
     * Does nothing; all checks happen in onTextChanged.
     */
    override fun afterTextChanged(s: Editable?) {

    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The field is read again from the dialog rather than from the s argument, so the checks
        // see the field's whole current text.
        val nameEdit = activity.findViewById<EditText>(R.id.nameEdit)
        when {
            nameEdit.text.isNotEmpty() -> when {
                // find() succeeds on a match anywhere in the text, so a single matching part is
                // enough to reject the name.
                pattern.matcher(nameEdit.text.toString()).find() -> {
                    nameEdit.background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                    activity.findViewById<TextView>(R.id.nameErrorText).text = activity.getActivity().getString(R.string.message_error_name)
                    activity.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                    activity.findViewById<FrameLayout>(R.id.save).isEnabled = false
                }
                // first() and last() cannot throw here, because the outer branch guarantees at
                // least one character.
                nameEdit.text.toString().first() == ' ' -> {
                    nameEdit.background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                    activity.findViewById<TextView>(R.id.nameErrorText).text = activity.getActivity().getString(R.string.message_error_name)
                    activity.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                    activity.findViewById<FrameLayout>(R.id.save).isEnabled = false
                }
                nameEdit.text.toString().last() == ' ' -> {
                    nameEdit.background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                    activity.findViewById<TextView>(R.id.nameErrorText).text = activity.getActivity().getString(R.string.message_error_name)
                    activity.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                    activity.findViewById<FrameLayout>(R.id.save).isEnabled = false
                }
                // Reached only when the text has no leading or trailing space, so this compares
                // the text as typed with the saved name. An unchanged name gets its own overlap
                // message.
                nameEdit.text.toString().trim() == activity.getActivity().deviceModel.name -> {
                    nameEdit.background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                    activity.findViewById<TextView>(R.id.nameErrorText).text = activity.getActivity().getString(R.string.message_error_overlap_name)
                    activity.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                    activity.findViewById<FrameLayout>(R.id.save).isEnabled = false
                }
                else -> {
                    // All checks passed: default background, no message, primary-coloured save
                    // text, and save enabled.
                    nameEdit.background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
                    activity.findViewById<TextView>(R.id.nameErrorText).text = ""
                    activity.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    activity.findViewById<FrameLayout>(R.id.save).isEnabled = true
                }
            }
            else -> {
                // Empty text shows no error message, but save stays disabled.
                nameEdit.background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
                activity.findViewById<TextView>(R.id.nameErrorText).text = ""
                activity.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                activity.findViewById<FrameLayout>(R.id.save).isEnabled = false
            }
        }
        // The length is shown against 10; for example, four characters show "4/10". No limit is
        // enforced in this watcher.
        activity.findViewById<TextView>(R.id.nameEditCount).text = "${nameEdit.length()}/10"
    }
}
