/*
 * Closes the delete dialog when its cancel view is clicked, and does nothing else.
 */
package com.melratix.recipe

import android.view.View

internal class ApplianceBlindActivityDeleteDialogCancelListener(
    private val dialog: ApplianceBlindActivity.DeleteDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.deleteDialog.dismiss()
    }
}
