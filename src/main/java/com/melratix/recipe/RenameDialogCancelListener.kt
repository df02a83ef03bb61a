/*
 * Cancel button of the rename dialog: it only dismisses the dialog and sends no request.
 */
package com.melratix.recipe

import android.view.View

class RenameDialogCancelListener(private val dialog: LightsGroupDetailActivity.RenameDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.renameDialog.dismiss()
    }
}
