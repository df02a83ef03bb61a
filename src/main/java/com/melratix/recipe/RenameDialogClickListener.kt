/*
 * Checks the rename dialog's input on click and starts the server-side name check.
 */
package com.melratix.recipe

import android.content.Context
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.melratix.recipe.application.RecipeApplication

class RenameDialogClickListener(val dialog: ApplianceBlindActivity.RenameDialog,
                                val context: Context) : View.OnClickListener {

    override fun onClick(view: View?) {
        val nameEditText: EditText = dialog.findViewById<EditText>(R.id.nameEdit)
        val inputName: Editable = nameEditText.text
        // A blank or whitespace-only name stops here with a toast, before any progress is shown.
        if (inputName.trim().isEmpty()) {
            Toast.makeText(context, context.getString(R.string.toast_register_appliance_name), Toast.LENGTH_SHORT).show()
            return
        }
        dialog.activity.showInfinityProgress()
        // The untrimmed text is used, so surrounding spaces reach the server; for example, " Blind
        // " is sent as is.
        val friendlyName: String = dialog.findViewById<EditText>(R.id.nameEdit).text.toString()
        dialog.inputMethodManager.hideSoftInputFromWindow(dialog.findViewById<EditText>(R.id.nameEdit).windowToken, 0)
        // The progress shown above is dismissed by the validation listeners on their failure
        // paths.
        RecipeApplication.refreshToken(ApplianceBlindActivityValidateNameAction(this, friendlyName))
    }

}
