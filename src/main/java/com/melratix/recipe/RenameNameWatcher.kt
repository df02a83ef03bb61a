/*
 * Checks the rename dialog's name field on every keystroke and keeps the dialog's error styling,
 * error message, save label color and save button state in step with it. The text is sorted into
 * four cases: empty, rejected by the pattern or edge spaces, identical to the device's current
 * name, or acceptable. Only the acceptable case enables save. The character counter is refreshed
 * after every case.
 */
package com.melratix.recipe

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melratix.recipe.ApplianceVacuumActivity.RenameDialog
import java.util.regex.Pattern

class RenameNameWatcher(
    private val dialog: RenameDialog,
    private val pattern: Pattern,
    private val context: Context
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    @SuppressLint("SetTextI18n")
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Every view is looked up again on each change, so the watcher keeps no view state of its
        // own.
        dialog.apply {
            // An empty field shows no error, but save stays disabled through the final else
            // branch.
            if (findViewById<EditText>(R.id.nameEdit).text.isNotEmpty()) {
                // Text is rejected if the pattern is found anywhere in it, or if it starts or ends
                // with a space; for example " Lamp" fails. Calling first() and last() is safe
                // because emptiness was already ruled out.
                if (!pattern.matcher(findViewById<EditText>(R.id.nameEdit).text.toString())
                        .find() && findViewById<EditText>(
                        R.id.nameEdit
                    ).text.toString().first() != ' ' && findViewById<EditText>(R.id.nameEdit).text.toString().last() != ' '
                ) {
                    // Trimming removes any other edge whitespace, such as tabs, before the
                    // comparison. A name equal to the current device name gets the duplicate-name
                    // error, not the format error.
                    if (findViewById<EditText>(R.id.nameEdit).text.toString().trim() == activity.deviceModel.name) {
                        findViewById<EditText>(R.id.nameEdit).background =
                            ContextCompat.getDrawable(this@RenameNameWatcher.context, R.drawable.background_error_edit)
                        findViewById<TextView>(R.id.nameErrorText).text = activity.getString(
                            R.string.message_error_overlap_name
                        )
                        findViewById<TextView>(R.id.saveText).setTextColor(
                            ContextCompat.getColor(
                                this@RenameNameWatcher.context,
                                R.color.color4
                            )
                        )
                        findViewById<FrameLayout>(R.id.save).isEnabled = false
                    } else {
                        // The name passed every check, so the error is cleared, the save label
                        // uses the primary color and save is enabled.
                        findViewById<EditText>(R.id.nameEdit).background =
                            ContextCompat.getDrawable(
                                this@RenameNameWatcher.context,
                                R.drawable.background_default_edit_unfocused
                            )
                        findViewById<TextView>(R.id.nameErrorText).text = ""
                        findViewById<TextView>(R.id.saveText).setTextColor(
                            ContextCompat.getColor(
                                this@RenameNameWatcher.context,
                                R.color.colorPrimary
                            )
                        )
                        findViewById<FrameLayout>(R.id.save).isEnabled = true
                    }
                } else {
                    // Format failure: the error background and the invalid-name message are shown,
                    // and save is disabled.
                    findViewById<EditText>(R.id.nameEdit).background =
                        ContextCompat.getDrawable(this@RenameNameWatcher.context, R.drawable.background_error_edit)
                    findViewById<TextView>(R.id.nameErrorText).text = activity.getString(
                        R.string.message_error_name
                    )
                    findViewById<TextView>(R.id.saveText).setTextColor(
                        ContextCompat.getColor(
                            this@RenameNameWatcher.context,
                            R.color.color4
                        )
                    )
                    findViewById<FrameLayout>(R.id.save).isEnabled = false
                }
            } else {
                findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(
                    this@RenameNameWatcher.context,
                    R.drawable.background_default_edit_unfocused
                )
                findViewById<TextView>(R.id.nameErrorText).text = ""
                findViewById<TextView>(R.id.saveText).setTextColor(
                    ContextCompat.getColor(
                        this@RenameNameWatcher.context,
                        R.color.color4
                    )
                )
                findViewById<FrameLayout>(R.id.save).isEnabled = false
            }
            // The counter shows the current length against 10; typing "Lamp" shows "4/10". This
            // watcher only displays that limit and does not enforce it.
            findViewById<TextView>(R.id.nameEditCount).text =
                "${findViewById<EditText>(R.id.nameEdit).length()}/10"
        }
    }
}
