/*
 * Opens the rename dialog from the more menu. The menu is dismissed first, then a new RenameDialog
 * is stored on the activity, given a transparent window background and shown.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.melratix.recipe.ApplianceSettopboxActivity.MoreDialog

internal class ApplianceSettopboxActivityMoreDialog1(private val dialog: MoreDialog, private val context: Context) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.moreDialog.dismiss()
        // If the activity reports a dialog already showing, only the menu closes.
        if (!dialog.activity.dialogShowing) {
            dialog.activity.renameDialog = dialog.activity.RenameDialog(context)
            dialog.activity.renameDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The cast throws ClassCastException unless context is an ApplianceSettopboxActivity.
            dialog.activity.renameDialog.ownerActivity = context as ApplianceSettopboxActivity
            dialog.activity.renameDialog.show()
        }
    }
}
