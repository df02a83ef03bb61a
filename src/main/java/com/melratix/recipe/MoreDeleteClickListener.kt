/*
 * Handles the delete-device entry of the More menu. It closes the menu and, unless another dialog
 * is already showing, creates and shows a new delete dialog stored on the activity.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

internal class MoreDeleteClickListener(private val dialog: ApplianceProjectorActivity.MoreDialog, private var context: Context):View.OnClickListener{
    override fun onClick(v: View) {
        dialog.moreDialog.dismiss()
        if(!dialog.activity.dialogShowing) {
            dialog.activity.deleteDialog = dialog.activity.DeleteDialog(context)
            with(dialog.activity.deleteDialog) {
                this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The cast requires the context to be an ApplianceProjectorActivity, which is also
                // the dialog's owner.
                this.setOwnerActivity(this@MoreDeleteClickListener.context as ApplianceProjectorActivity)
                this.show()
            }
        }
    }
}
