/*
 * On click, closes the more-options dialog. Unless the activity reports another dialog already
 * showing, it then opens a new rename dialog with a transparent window background. The context is
 * cast to ApplianceAirpurifierActivity, so it must be that activity.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

class ApplianceAirpurifierActivityRenameClickListener(val dialog: ApplianceAirpurifierActivity.MoreDialog, val context: Context) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.moreDialog.dismiss()

        if(!dialog.activity.dialogShowing) {
            dialog.activity.renameDialog = dialog.activity.RenameDialog(context)
            dialog.activity.renameDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.activity.renameDialog.ownerActivity = (context as ApplianceAirpurifierActivity)
            dialog.activity.renameDialog.show()
        }
    }
}
