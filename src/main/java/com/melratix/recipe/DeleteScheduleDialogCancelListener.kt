/*
 * Closes the delete-schedule dialog when its cancel button is clicked, without sending any
 * request.
 */
package com.melratix.recipe

import android.view.View
import com.melratix.recipe.AddScheduleActivity.DeleteScheduleDialog

class DeleteScheduleDialogCancelListener(
    private val dialog: DeleteScheduleDialog
) : View.OnClickListener {
    override fun onClick(parent: View) {
        this.dialog.deleteScheduleDialog.dismiss()
    }
}
