/*
 * Closes the delete-switch dialog held by the given DeleteSwitchDialog when its view is clicked.
 */
package com.melratix.recipe

import android.view.View

class DeleteSwitchDialogDismissListener(private val dialog: LightDetailActivity.DeleteSwitchDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.deleteSwitchDialog.dismiss()
    }
}
