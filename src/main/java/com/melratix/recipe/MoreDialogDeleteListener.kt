/*
 * Handles the delete entry of the more dialog. It closes the more dialog, then builds and shows a
 * new delete dialog with a transparent background, unless the activity reports that a dialog is
 * already showing.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View

class MoreDialogDeleteListener(private val dialog: LightsGroupDetailActivity.MoreDialog, private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.moreDialog.dismiss()
        if (!dialog.activity.dialogShowing) {
            dialog.activity.deleteDialog = dialog.activity.DeleteDialog(context)
            dialog.activity.deleteDialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            // The cast throws ClassCastException if context is not a LightsGroupDetailActivity.
            dialog.activity.deleteDialog.ownerActivity = context as LightsGroupDetailActivity
            dialog.activity.deleteDialog.show()
        }
    }
}
