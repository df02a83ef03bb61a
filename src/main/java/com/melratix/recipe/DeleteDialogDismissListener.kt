/*
 * Closes the activity's delete dialog on any click, ignoring which view fired.
 */
package com.melratix.recipe

import android.view.View

internal class DeleteDialogDismissListener(private val dialog: ApplianceProjectorActivity.DeleteDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.deleteDialog.dismiss()
    }
}
