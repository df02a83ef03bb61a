/*
 * Handles the rename entry of the More menu. It closes the menu and, unless another dialog is
 * showing, creates a new rename dialog, stores it on the activity and shows it.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

internal class MoreRenameClickListener(private val dialog: ApplianceProjectorActivity.MoreDialog, private var context: Context): View.OnClickListener{
    override fun onClick(v: View) {
        dialog.moreDialog.dismiss()
        if(!dialog.activity.dialogShowing) {
            dialog.activity.renameDialog = dialog.activity.RenameDialog(context)
            with(dialog.activity.renameDialog){
                this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The cast requires the context to be an ApplianceProjectorActivity, which becomes
                // the dialog's owner.
                this.setOwnerActivity(this@MoreRenameClickListener.context as ApplianceProjectorActivity)
                this.show()
            }
        }
    }
}
