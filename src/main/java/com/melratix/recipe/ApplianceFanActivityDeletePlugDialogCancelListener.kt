/*
 * Cancel button of the delete-plug dialog: closes it without sending anything.
 */
package com.melratix.recipe

import android.view.View

class ApplianceFanActivityDeletePlugDialogCancelListener(val dialog: ApplianceFanActivity.DeletePlugDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.deletePlugDialog.dismiss()
    }
}
