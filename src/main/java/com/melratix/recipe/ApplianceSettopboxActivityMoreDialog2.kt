/*
 * Handles the plug entry of the more menu. It closes the menu and then, depending on whether the
 * device's addOn is "{}", opens either an AddPlugDialog or a DeletePlugDialog. The chosen dialog
 * is stored on the activity, given a transparent window background and shown. The delete path
 * leads to the DELETE handler, which resets addOn to "{}" on success and so switches this choice
 * back to adding.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.melratix.recipe.ApplianceSettopboxActivity.MoreDialog

internal class ApplianceSettopboxActivityMoreDialog2(private val dialog: MoreDialog, private val context: Context) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.moreDialog.dismiss()
        // Nothing new opens while the activity reports a dialog showing; the menu still closes.
        if (!dialog.activity.dialogShowing) {
            // No plug linked yet: offer to add one, otherwise offer to remove it
            if (dialog.activity.deviceModel.addOn == "{}") {
                dialog.activity.addPlugDialog = dialog.activity.AddPlugDialog(context)
                dialog.activity.addPlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Owner is set by casting context, which throws unless it is an
                // ApplianceSettopboxActivity.
                dialog.activity.addPlugDialog.ownerActivity = context as ApplianceSettopboxActivity
                dialog.activity.addPlugDialog.show()
            } else {
                dialog.activity.deletePlugDialog = dialog.activity.DeletePlugDialog(context)
                dialog.activity.deletePlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.activity.deletePlugDialog.ownerActivity = context as ApplianceSettopboxActivity
                dialog.activity.deletePlugDialog.show()
            }
        }
    }
}
