/*
 * Closes the More menu and, unless the activity reports a dialog as already showing, builds a
 * fresh ChangeCodeDialog with a transparent window background and shows it.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

class MoreDialogChangeCodeClickListener(
    private val dialog: ApplianceBlindActivity.MoreDialog,
    private val context: Context
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        dialog.moreDialog.dismiss()

        // While dialogShowing is true, the tap only closes the menu and no second dialog is
        // stacked.
        if (!dialog.activity.dialogShowing) {

            dialog.activity.changeCodeDialog = dialog.activity.ChangeCodeDialog(context)
            dialog.activity.changeCodeDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The cast requires the passed context to be the ApplianceBlindActivity itself.
            dialog.activity.changeCodeDialog.ownerActivity = context as ApplianceBlindActivity
            dialog.activity.changeCodeDialog.show()
        }
    }
}
