/*
 * Cancel button of the rename dialog: it only dismisses the dialog, with no request sent.
 */
package com.melratix.recipe

import android.view.View

class RenameCancelClickListener(private val dialog: ApplianceBlindActivity.RenameDialog) :
    View.OnClickListener {
    override fun onClick(v: View) {
        dialog.renameDialog.dismiss()
    }
}
