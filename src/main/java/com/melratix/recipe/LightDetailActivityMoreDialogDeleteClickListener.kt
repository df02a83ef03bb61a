/*
 * Swaps the more dialog for a delete confirmation. The more dialog closes, and unless the
 * activity's dialogShowing flag is set, a new DeleteDialog with a transparent window background is
 * stored on the activity and shown.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View

class LightDetailActivityMoreDialogDeleteClickListener(
    private val dialog: LightDetailActivity.MoreDialog,
    private val context: Context
) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.moreDialog.dismiss()
        if (!dialog.activity.dialogShowing) {
            dialog.activity.deleteDialog = dialog.activity.DeleteDialog(context)
            val window = dialog.activity.deleteDialog.window
            window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            // The context must be the LightDetailActivity itself; any other context makes this
            // cast throw ClassCastException before the dialog is shown.
            dialog.activity.deleteDialog.ownerActivity = context as LightDetailActivity
            dialog.activity.deleteDialog.show()
        }
    }
}
