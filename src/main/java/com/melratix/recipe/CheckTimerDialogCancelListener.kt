/*
 * Click listener that only dismisses the owner's checkTimerDialog and sends nothing.
 */
package com.melratix.recipe

import android.view.View

class CheckTimerDialogCancelListener(private val owner: AddTimerActivity.CheckTimerDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        owner.checkTimerDialog.dismiss()
    }
}
