/*
 * Handles the rename entry of the more dialog. It closes the more dialog, then builds and shows a
 * new rename dialog with a transparent window background, unless the activity reports that a
 * dialog is already showing.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View

class LightsGroupDetailActivityMoreDialogRenameListener(private val dialog: LightsGroupDetailActivity.MoreDialog, private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.moreDialog.dismiss()
        if (!dialog.activity.dialogShowing) {
            dialog.activity.renameDialog = dialog.activity.RenameDialog(context)
            dialog.activity.renameDialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            // The cast assumes context is a LightsGroupDetailActivity; any other Context throws
            // ClassCastException.
            dialog.activity.renameDialog.ownerActivity = context as LightsGroupDetailActivity
            dialog.activity.renameDialog.show()
        }
    }
}
