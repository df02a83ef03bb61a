/*
 * Closes the "more" menu dialog, then opens either the add-plug or the delete-plug dialog on the
 * activity, chosen by the device's add-on string. Nothing new opens while the activity's
 * dialogShowing flag is set. Each new dialog is stored on the activity, given a transparent window
 * background and shown.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

class ShowPlugDialogClickListener(private val dialog: ApplianceHumidActivity.MoreDialog,
                                  private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.moreDialog.dismiss()
        if (!dialog.activity.dialogShowing) {
            // Only the exact string "{}" leads to the add dialog. Any other value, including "" or
            // "{ }", opens the delete dialog.
            if (dialog.activity.deviceModel.addOn == "{}") {
                dialog.activity.addPlugDialog = dialog.activity.AddPlugDialog(context)
                dialog.activity.addPlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // This cast, like the one in the other branch, throws ClassCastException unless
                // the context is the ApplianceHumidActivity.
                dialog.activity.addPlugDialog.setOwnerActivity(context as ApplianceHumidActivity)
                dialog.activity.addPlugDialog.show()
            } else {
                dialog.activity.deletePlugDialog = dialog.activity.DeletePlugDialog(context)
                dialog.activity.deletePlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.activity.deletePlugDialog.setOwnerActivity(context as ApplianceHumidActivity)
                dialog.activity.deletePlugDialog.show()
            }
        }
    }


}
