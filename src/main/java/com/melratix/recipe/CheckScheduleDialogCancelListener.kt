/*
 * Closes the check-schedule dialog when its cancel button is clicked and changes nothing else on
 * the activity.
 */
package com.melratix.recipe

import android.view.View
import com.melratix.recipe.AddScheduleActivity.CheckScheduleDialog

class CheckScheduleDialogCancelListener(
    private val dialog: CheckScheduleDialog
) : View.OnClickListener {
    override fun onClick(parent: View) {
        this.dialog.checkScheduleDialog.dismiss()
    }
}
