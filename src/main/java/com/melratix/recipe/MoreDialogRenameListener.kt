/*
 * Dismisses the more dialog and, unless another dialog is showing, opens a new RenameDialog with a
 * transparent background. The context must be a LightDetailActivity, or the owner cast throws
 * ClassCastException.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View

internal class MoreDialogRenameListener(private val dialog: LightDetailActivity.MoreDialog, private val context: Context) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.moreDialog.dismiss()
        if (!dialog.activity.dialogShowing) {
            dialog.activity.renameDialog = dialog.activity.RenameDialog(context)
            dialog.activity.renameDialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            dialog.activity.renameDialog.ownerActivity = context as LightDetailActivity
            dialog.activity.renameDialog.show()
        }
    }
}
