/*
 * Cancel button of the vacuum screen's rename dialog: it dismisses renameDialog and sends no
 * request.
 */
package com.melratix.recipe

import android.view.View
import com.melratix.recipe.ApplianceVacuumActivity.RenameDialog

class ApplianceVacuumActivityRenameCancelClickListener(
    private val dialog: RenameDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.renameDialog.dismiss()
    }
}
