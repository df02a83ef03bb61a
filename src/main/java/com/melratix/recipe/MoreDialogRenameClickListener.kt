/*
 * Closes the More menu, then opens a newly created RenameDialog with a transparent window
 * background, unless the activity's dialogShowing flag is set.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

class MoreDialogRenameClickListener(
    private val dialog: ApplianceBlindActivity.MoreDialog,
    private val context: Context
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        dialog.moreDialog.dismiss()

        if (!dialog.activity.dialogShowing) {

            // The dialog is rebuilt on each tap, so its name field starts in its initial state,
            // not the last typed text.
            dialog.activity.renameDialog = dialog.activity.RenameDialog(context)
            dialog.activity.renameDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The context must be the ApplianceBlindActivity for this cast to succeed.
            dialog.activity.renameDialog.ownerActivity = context as ApplianceBlindActivity
            dialog.activity.renameDialog.show()
        }
    }
}
