/*
 * Handles the tap that confirms the rename dialog. A blank or whitespace-only name gets a toast
 * and nothing else. Otherwise the listener shows the progress spinner, hides the keyboard and
 * passes a RenameRequestLambda to RecipeApplication.refreshToken, which leads to the validation
 * request.
 */
package com.melratix.recipe

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.melratix.recipe.application.RecipeApplication

internal class LightsGroupDetailActivityRenameDialogClickListener(val dialog: LightsGroupDetailActivity.RenameDialog, val context: Context?) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        // No rename input
        if (dialog.findViewById<EditText>(R.id.nameEdit).text.trim().isEmpty()) {
            Toast.makeText(
                dialog.activity,
                dialog.activity.getString(R.string.toast_add_group_name),
                Toast.LENGTH_SHORT
            ).show()
            return
        } else {
            dialog.activity.showInfinityProgress()
            // The name is sent untrimmed, because the trim above only gates the blank check, so "
            // Hall " is sent with its spaces.
            val friendlyName = dialog.findViewById<EditText>(R.id.nameEdit).text.toString()
            // Hide soft keyboard
            dialog.inputMethodManager.hideSoftInputFromWindow(
                dialog.findViewById<EditText>(R.id.nameEdit).windowToken,
                0
            )
            // Do naming rule validation first
            RecipeApplication.refreshToken(RenameRequestLambda(this, friendlyName))
        }
    }

}
