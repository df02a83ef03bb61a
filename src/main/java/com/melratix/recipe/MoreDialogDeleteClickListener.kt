/*
 * Closes the More menu and opens a new DeleteDialog on a transparent background, but only when the
 * activity has no dialog flagged as showing.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

class MoreDialogDeleteClickListener(
    private val dialog: ApplianceBlindActivity.MoreDialog,
    private val context: Context
) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.moreDialog.dismiss()

        if (!dialog.activity.dialogShowing) {
            // A new DeleteDialog is created on each tap and stored on the activity, replacing any
            // earlier instance.
            dialog.activity.deleteDialog = dialog.activity.DeleteDialog(context)
            dialog.activity.deleteDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Throws ClassCastException if the context is not an ApplianceBlindActivity.
            dialog.activity.deleteDialog.ownerActivity = context as ApplianceBlindActivity
            dialog.activity.deleteDialog.show()
        }
    }
}
