/*
 * Closes the time picker dialog when its cancel button is clicked and leaves the chosen time
 * unchanged.
 */
package com.melratix.recipe

import android.view.View
import com.melratix.recipe.AddScheduleActivity.CustomTimePickerDialog

class CustomTimePickerDialogCancelListener(
    private val dialog: CustomTimePickerDialog
) : View.OnClickListener {
    override fun onClick(parent: View) {
        this.dialog.timePickerDialog.dismiss()
    }
}
