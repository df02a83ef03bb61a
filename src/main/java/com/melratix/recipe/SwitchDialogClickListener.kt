/*
 * Opens either the add-switch or the delete-switch dialog from the more dialog, chosen by the
 * device's addOn string. The more dialog always closes first, and nothing else happens while
 * dialogShowing is set. The chosen dialog is stored on the activity, given a transparent
 * background and shown.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View

class SwitchDialogClickListener(
    private val dialog: LightDetailActivity.MoreDialog,
    private val context: Context
) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.moreDialog.dismiss()
        if (!dialog.activity.dialogShowing) {
            // Only the exact text {} selects the add-switch dialog. Any other value, even {} with
            // added spaces, leads to the delete-switch dialog.
            if (dialog.activity.deviceModel.addOn == "{}") {
                dialog.activity.addSwitchDialog = dialog.activity.AddSwitchDialog(context)
                val window = dialog.activity.addSwitchDialog.window
                window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                // As in the delete branch below, this cast requires the context to be the
                // LightDetailActivity, or it throws ClassCastException.
                dialog.activity.addSwitchDialog.ownerActivity = context as LightDetailActivity
                dialog.activity.addSwitchDialog.show()
            } else {
                dialog.activity.deleteSwitchDialog = dialog.activity.DeleteSwitchDialog(context)
                val window = dialog.activity.deleteSwitchDialog.window
                window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                dialog.activity.deleteSwitchDialog.ownerActivity = context as LightDetailActivity
                dialog.activity.deleteSwitchDialog.show()
            }
        }
    }
}
