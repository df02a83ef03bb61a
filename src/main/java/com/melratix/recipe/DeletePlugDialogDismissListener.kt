/*
 * Dismisses the wrapped dialog's delete-plug dialog on any click, ignoring the clicked view.
 */
package com.melratix.recipe

import android.view.View

internal class DeletePlugDialogDismissListener(private val dialog: ApplianceProjectorActivity.DeletePlugDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.deletePlugDialog.dismiss()
    }
}
