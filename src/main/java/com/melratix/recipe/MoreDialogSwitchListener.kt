/*
 * Handles the switch entry of the more dialog. It closes the more dialog and, unless another
 * dialog is showing, opens either an add-switch or a delete-switch dialog, depending on the group
 * model's addOn string.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View

class MoreDialogSwitchListener(private val dialog: LightsGroupDetailActivity.MoreDialog, private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.moreDialog.dismiss()
        if (!dialog.activity.dialogShowing) {
            // Only an addOn of exactly "{}" opens the add-switch dialog; any other string opens
            // the delete-switch dialog.
            if (dialog.activity.lightsGroupModel.addOn == "{}") {
                dialog.activity.addSwitchDialog = dialog.activity.AddSwitchDialog(context)
                dialog.activity.addSwitchDialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                // Both branches cast context, so context must be a LightsGroupDetailActivity.
                dialog.activity.addSwitchDialog.ownerActivity = context as LightsGroupDetailActivity
                dialog.activity.addSwitchDialog.show()
            } else {
                dialog.activity.deleteSwitchDialog = dialog.activity.DeleteSwitchDialog(context)
                dialog.activity.deleteSwitchDialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                dialog.activity.deleteSwitchDialog.ownerActivity = context as LightsGroupDetailActivity
                dialog.activity.deleteSwitchDialog.show()
            }
        }
    }
}
