/*
 * Closes the change-code dialog on a cancel click and changes no other state.
 */
package com.melratix.recipe

import android.view.View

internal class ChangeCodeDialogCancelListener(
    private val dialog: ApplianceBlindActivity.ChangeCodeDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.changeCodeDialog.dismiss()
    }
}
