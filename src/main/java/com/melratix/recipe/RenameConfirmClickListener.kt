/*
 * Checks the rename dialog's input and starts the save. A blank name only shows a toast, worded
 * for a hub or a light. Otherwise it shows progress, hides the keyboard and passes the name to
 * RenameSaveNameCheck through RecipeApplication.refreshToken.
 */
package com.melratix.recipe

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.melratix.recipe.application.RecipeApplication

class RenameConfirmClickListener(
    val dialog: LightDetailActivity.RenameDialog,
    val context: Context
) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        // Because of trim, a name made only of spaces counts as empty.
        if (dialog.findViewById<EditText>(R.id.nameEdit).text.trim().isEmpty()) {
            if (dialog.activity.hub) {
                Toast.makeText(
                    dialog.activity,
                    dialog.activity.getString(R.string.toast_register_hub_name),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    dialog.activity,
                    dialog.activity.getString(R.string.toast_register_light_name),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            dialog.activity.showInfinityProgress()
            // Taken untrimmed, so leading and trailing spaces stay in the saved name.
            val name = dialog.findViewById<EditText>(R.id.nameEdit).text.toString()
            dialog.inputMethodManager.hideSoftInputFromWindow(
                dialog.findViewById<EditText>(R.id.nameEdit).windowToken,
                0
            )
            RecipeApplication.refreshToken(RenameSaveNameCheck(this, name))
        }
    }
}
