/*
 * Checks the code typed into the change-code dialog on every text change and shows the result
 * through the field background, the error text, the save label colour and whether save is enabled.
 * Saving is enabled only for a six-character entry whose three character pairs each contain a
 * match for the given pattern, and which also differs from the current remote code. Every view is
 * looked up on the dialog each time, so the watcher keeps no state of its own. The character
 * counter is refreshed after every branch.
 */
package com.melratix.recipe

import android.annotation.SuppressLint
import android.text.Editable
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

internal class ChangeCodeDialogTextWatcher(
    private val dialog: ApplianceBlindActivity.ChangeCodeDialog,
    private val pattern: java.util.regex.Pattern,
    private val context: android.content.Context,
    private val remoteCode: String?
) : android.text.TextWatcher {

    @SuppressLint("SetTextI18n")
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // An empty field takes the last branch, so clearing the input removes any error message
        // instead of flagging it.
        if (dialog.findViewById<EditText>(R.id.codeEdit).text.isNotEmpty()) {
            // Six characters, checked as three pairs against the pattern
            if (dialog.findViewById<EditText>(R.id.codeEdit).text.length == 6
                && pattern.matcher(dialog.findViewById<EditText>(R.id.codeEdit).text[0].toString() + dialog.findViewById<EditText>(R.id.codeEdit).text[1].toString()).find()
                && pattern.matcher(dialog.findViewById<EditText>(R.id.codeEdit).text[2].toString() + dialog.findViewById<EditText>(R.id.codeEdit).text[3].toString()).find()
                && pattern.matcher(dialog.findViewById<EditText>(R.id.codeEdit).text[4].toString() + dialog.findViewById<EditText>(R.id.codeEdit).text[5].toString()).find()) {
                // A valid code equal to remoteCode would change nothing, so that case marks the
                // field and disables save without a message. A null remoteCode never equals the
                // string, so any valid code passes.
                if (dialog.findViewById<EditText>(R.id.codeEdit).text.toString().trim() != remoteCode) {
                    dialog.findViewById<EditText>(R.id.codeEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
                    dialog.findViewById<TextView>(R.id.codeErrorText).text = ""
                    dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    dialog.findViewById<FrameLayout>(R.id.save).isEnabled = true
                } else {
                    dialog.findViewById<EditText>(R.id.codeEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                    dialog.findViewById<TextView>(R.id.codeErrorText).text = ""
                    dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                    dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
                }
            } else {
                // Wrong length or a pair that does not match both land here, so partial input such
                // as "A1B2C" (five characters) shows the error while the user is still typing.
                dialog.findViewById<EditText>(R.id.codeEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                dialog.findViewById<TextView>(R.id.codeErrorText).text = dialog.activity.getString(R.string.message_error_code)
                dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
            }
        } else {
            // The default background is restored here, but save stays disabled because there is
            // nothing to send.
            dialog.findViewById<EditText>(R.id.codeEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
            dialog.findViewById<TextView>(R.id.codeErrorText).text = ""
            dialog.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
            dialog.findViewById<FrameLayout>(R.id.save).isEnabled = false
        }
        // The counter uses the raw length, spaces included, for example "4/6" after four
        // characters, while the remote-code comparison uses the trimmed text.
        dialog.findViewById<TextView>(R.id.codeEditCount).text = "${dialog.findViewById<EditText>(R.id.codeEdit).length()}/6"
    }

    /**
     * Only onTextChanged does work; this and beforeTextChanged are required by TextWatcher and are
     * left empty.
     */
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

}
