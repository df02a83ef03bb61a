/*
 * Handles the more menu's delete choice on the vacuum screen. It closes the menu, and only when
 * the activity's dialogShowing is false does it create a DeleteDialog. That dialog is stored on
 * the activity, given a transparent window, owned by the context and shown.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.melratix.recipe.ApplianceVacuumActivity.MoreDialog

class ApplianceVacuumActivityMoreDeleteClickListener(
    private val dialog: MoreDialog,
    private val context: Context
) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.apply {
            moreDialog.dismiss()
            if (!activity.dialogShowing) {
                activity.apply {
                    deleteDialog = DeleteDialog(
                        this@ApplianceVacuumActivityMoreDeleteClickListener.context
                    )
                    deleteDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // The context must be an ApplianceVacuumActivity, or the cast throws.
                    deleteDialog.setOwnerActivity(this@ApplianceVacuumActivityMoreDeleteClickListener.context as ApplianceVacuumActivity)
                    deleteDialog.show()
                }
            }
        }
    }
}
