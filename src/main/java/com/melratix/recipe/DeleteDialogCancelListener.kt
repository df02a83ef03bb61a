/*
 * Clicking cancel only dismisses the appliance delete dialog; nothing is deleted.
 */
package com.melratix.recipe

import android.view.View

internal class DeleteDialogCancelListener(private val dialog : ApplianceAcActivity.DeleteDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.deleteDialog.dismiss()
    }
}
