/*
 * Closes the vacuum screen's plug-removal dialog on click without removing anything.
 */
package com.melratix.recipe

import android.view.View

class ApplianceVacuumActivityDeletePlugDialogCancelListener(private val dialog: ApplianceVacuumActivity.DeletePlugDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.deletePlugDialog.dismiss()
    }
}
