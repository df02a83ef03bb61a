/*
 * Cancel button of the fan screen's delete dialog: it dismisses the dialog and deletes nothing.
 */
package com.melratix.recipe

import android.view.View

class DeleteCancelListener(val dialog: ApplianceFanActivity.DeleteDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.deleteDialog.dismiss()
    }
}
