/*
 * Closes the rename dialog on click and does nothing else.
 */
package com.melratix.recipe

import android.view.View
import com.melratix.recipe.ApplianceSettopboxActivity.RenameDialog

internal class ApplianceSettopboxActivityRenameDialog2(private val dialog: RenameDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.renameDialog.dismiss()
    }
}
