/*
 * Click listener that only dismisses the owner's deleteTimerDialog and sends nothing.
 */
package com.melratix.recipe

import android.view.View

class DeleteTimerDialogCancelListener(private val owner: AddTimerActivity.DeleteTimerDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        owner.deleteTimerDialog.dismiss()
    }
}
