/*
 * Closes the rename dialog when its cancel button is clicked, and does nothing else.
 */
package com.melratix.recipe

import android.view.View

internal class ApplianceProjectorActivityRenameCancelClickListener(private val dialog: ApplianceProjectorActivity.RenameDialog): View.OnClickListener{
    override fun onClick(v: View) {
        dialog.renameDialog.dismiss()
    }
}
