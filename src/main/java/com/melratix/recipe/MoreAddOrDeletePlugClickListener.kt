/*
 * Handles the plug entry of the More menu. It closes the menu and then opens either the add-plug
 * or the delete-plug dialog, depending on whether the device has a plug.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

internal class MoreAddOrDeletePlugClickListener(private val dialog: ApplianceProjectorActivity.MoreDialog, private var context: Context): View.OnClickListener{
    override fun onClick(v: View) {
        dialog.moreDialog.dismiss()
        // The dialogShowing flag guards against stacking a second dialog, and the menu is closed
        // either way.
        if(!dialog.activity.dialogShowing) {
            // "{}" is the empty addOn value, which means no plug is attached, so adding is
            // offered. Any other value offers deletion.
            if (dialog.activity.deviceModel.addOn == "{}") {
                dialog.activity.addPlugDialog = dialog.activity.AddPlugDialog(context)
                with(dialog.activity.addPlugDialog){
                    // The transparent window background lets the dialog's own layout define its
                    // visible shape.
                    this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // The context must be an ApplianceProjectorActivity, or this cast throws
                    // ClassCastException.
                    this.setOwnerActivity(this@MoreAddOrDeletePlugClickListener.context as ApplianceProjectorActivity)
                    this.show()
                }
            } else {
                dialog.activity.deletePlugDialog = dialog.activity.DeletePlugDialog(context)
                with(dialog.activity.deletePlugDialog){
                    this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    this.setOwnerActivity(this@MoreAddOrDeletePlugClickListener.context as ApplianceProjectorActivity)
                    this.show()
                }
            }
        }
    }
}
