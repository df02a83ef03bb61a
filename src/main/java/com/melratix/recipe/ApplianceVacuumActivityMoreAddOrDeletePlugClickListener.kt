/*
 * Opens the plug dialog that fits the device from the vacuum's more menu: AddPlugDialog when addOn
 * is "{}", otherwise DeletePlugDialog. The more menu is always dismissed. A new dialog opens only
 * when the activity's dialogShowing is false. The dialog is stored in the activity's matching
 * field, given a transparent window and owned by the context.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.melratix.recipe.ApplianceVacuumActivity.MoreDialog

class ApplianceVacuumActivityMoreAddOrDeletePlugClickListener(
    private val dialog: MoreDialog,
    private val context: Context
) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.apply {
            moreDialog.dismiss()
            // When dialogShowing is true, the menu closes but no second dialog is stacked on the
            // open one.
            if (!activity.dialogShowing) {
                activity.apply {
                    if (deviceModel.addOn == "{}") {
                        addPlugDialog = AddPlugDialog(
                            this@ApplianceVacuumActivityMoreAddOrDeletePlugClickListener.context
                        )
                        // A transparent window background lets only the dialog's own layout draw,
                        // without the default frame.
                        addPlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        // The context must be an ApplianceVacuumActivity, or the cast throws
                        // ClassCastException.
                        addPlugDialog.setOwnerActivity(this@ApplianceVacuumActivityMoreAddOrDeletePlugClickListener.context as ApplianceVacuumActivity)
                        addPlugDialog.show()
                    } else {
                        deletePlugDialog = DeletePlugDialog(
                            this@ApplianceVacuumActivityMoreAddOrDeletePlugClickListener.context
                        )
                        deletePlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        deletePlugDialog.setOwnerActivity(this@ApplianceVacuumActivityMoreAddOrDeletePlugClickListener.context as ApplianceVacuumActivity)
                        deletePlugDialog.show()
                    }
                }
            }
        }
    }
}
