/*
 * Closes the "more" menu dialog. Unless the activity reports a dialog already showing, it builds a
 * new delete dialog, stores it on the activity, gives its window a transparent background and
 * shows it.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

class ShowDeleteDialogClickListener(private val dialog: ApplianceHumidActivity.MoreDialog,
                                    private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.moreDialog.dismiss()
        if (!dialog.activity.dialogShowing) {
            dialog.activity.deleteDialog = dialog.activity.DeleteDialog(context)
            dialog.activity.deleteDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The cast requires the passed context to be the ApplianceHumidActivity itself; any
            // other context throws ClassCastException.
            dialog.activity.deleteDialog.setOwnerActivity(context as ApplianceHumidActivity)
            dialog.activity.deleteDialog.show()
        }
    }


}
