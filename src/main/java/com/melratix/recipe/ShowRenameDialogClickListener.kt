/*
 * Closes the "more" menu dialog and, unless the activity reports a dialog already showing, opens a
 * new rename dialog with a transparent window background and stores it on the activity.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

class ShowRenameDialogClickListener(private val dialog: ApplianceHumidActivity.MoreDialog,
                                    private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.moreDialog.dismiss()
        if (!dialog.activity.dialogShowing) {
            // Each click builds a new RenameDialog, which replaces the activity's earlier
            // reference.
            dialog.activity.renameDialog = dialog.activity.RenameDialog(context)
            dialog.activity.renameDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.activity.renameDialog.setOwnerActivity(context as ApplianceHumidActivity)
            dialog.activity.renameDialog.show()
        }
    }


}
