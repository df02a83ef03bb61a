/*
 * Routes a tap in the options dialog to the plug flow. It closes that dialog and, when no dialog
 * is flagged as showing, opens either the add-plug dialog or the delete-plug dialog, each created
 * fresh and stored on the activity.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

class PlugClickListener(val dialog: ApplianceAirpurifierActivity.MoreDialog, val context: Context) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.moreDialog.dismiss()

        if(!dialog.activity.dialogShowing) {
            // "{}" means no plug is recorded; DeletePlugClickListener writes "{}" back after a
            // successful delete, so the next tap offers adding a plug again.
            if(dialog.activity.deviceModel.addOn == "{}") {
                dialog.activity.addPlugDialog = dialog.activity.AddPlugDialog(context)
                dialog.activity.addPlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.activity.addPlugDialog.ownerActivity = (context as ApplianceAirpurifierActivity)
                dialog.activity.addPlugDialog.show()
            } else {
                dialog.activity.deletePlugDialog = dialog.activity.DeletePlugDialog(context)
                dialog.activity.deletePlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.activity.deletePlugDialog.ownerActivity = (context as ApplianceAirpurifierActivity)
                dialog.activity.deletePlugDialog.show()
            }
        }
    }
}
