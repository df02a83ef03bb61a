/*
 * Opens the device delete dialog from the more menu. It dismisses the menu, then creates, stores
 * and shows a DeleteDialog with a transparent background, unless the activity reports a dialog
 * already showing.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.melratix.recipe.ApplianceSettopboxActivity.MoreDialog

internal class ApplianceSettopboxActivityMoreDialog3(private val dialog: MoreDialog, private val context: Context) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.moreDialog.dismiss()
        if (!dialog.activity.dialogShowing) {
            dialog.activity.deleteDialog = dialog.activity.DeleteDialog(context)
            dialog.activity.deleteDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The cast throws ClassCastException unless context is an ApplianceSettopboxActivity.
            dialog.activity.deleteDialog.ownerActivity = context as ApplianceSettopboxActivity
            dialog.activity.deleteDialog.show()
        }
    }
}
