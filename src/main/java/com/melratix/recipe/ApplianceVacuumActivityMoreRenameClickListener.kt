/*
 * Handles the more menu's rename choice on the vacuum screen. It closes the menu, and only when
 * the activity's dialogShowing is false does it create a RenameDialog. That dialog is stored on
 * the activity, given a transparent window, owned by the context and shown.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.melratix.recipe.ApplianceVacuumActivity.MoreDialog

class ApplianceVacuumActivityMoreRenameClickListener(
    private val dialog: MoreDialog,
    private val context: Context
) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.apply {
            moreDialog.dismiss()
            if (!activity.dialogShowing) {
                activity.apply {
                    renameDialog = RenameDialog(
                        this@ApplianceVacuumActivityMoreRenameClickListener.context
                    )
                    renameDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // The context must be an ApplianceVacuumActivity, or the cast throws.
                    renameDialog.setOwnerActivity(this@ApplianceVacuumActivityMoreRenameClickListener.context as ApplianceVacuumActivity)
                    renameDialog.show()
                }
            }
        }
    }
}
