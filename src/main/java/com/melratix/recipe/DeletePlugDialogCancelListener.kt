/*
 * Clicking cancel only dismisses the plug delete dialog; nothing is sent or changed.
 */
package com.melratix.recipe

import android.view.View

internal class DeletePlugDialogCancelListener(private val dialog : ApplianceAcActivity.DeletePlugDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.deletePlugDialog.dismiss()
    }
}
