/*
 * Closes the vacuum screen's delete dialog on click, without sending any request.
 */
package com.melratix.recipe

import android.view.View

class ApplianceVacuumActivityDeleteDialogCancelListener(private val dialog: ApplianceVacuumActivity.DeleteDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.deleteDialog.dismiss()
    }
}
